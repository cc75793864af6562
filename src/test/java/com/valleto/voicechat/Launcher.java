package com.valleto.voicechat;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: launches the app in Robolectric as a phone's launcher would and prints the screen it
 * shows. Then each line read is a user's step, and the screen is printed again:
 *   tap VIEW | type VIEW TEXT | talk WORDS (holds the talk button while saying them) |
 *   phone NAME (takes up another phone with the app, launching it the first time)
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Robolectric's threads would keep the process alive
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Map<String, Phone> phones = new LinkedHashMap<>();
        String name = "A";
        phones.put(name, Phone.launch());
        int logsShown = 0;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = ""; line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+", 3);
            Phone phone = phones.get(name);
            try {
                switch (words[0]) {
                    case "": break;
                    case "phone":
                        name = words[1];
                        if (phones.containsKey(name)) phones.get(name).use();
                        else phones.put(name, Phone.launch());
                        break;
                    case "tap": phone.tap(id(phone, words[1])); break;
                    case "type": phone.type(id(phone, words[1]), words.length > 2 ? words[2] : ""); break;
                    case "talk": phone.talk(line.trim().substring(4).trim().getBytes()); break;
                    default: System.out.println("steps: tap VIEW | type VIEW TEXT | talk WORDS | phone NAME");
                }
            } catch (RuntimeException e) {
                System.out.println(e);
            }
            System.out.println("[" + name + "] " + phones.get(name).describe());
            // What the phones' WalkieServices did, with each member's uid shown as its phone's name
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WalkieService");
            for (; logsShown < logs.size(); logsShown++) {
                String log = logs.get(logsShown).msg;
                for (Map.Entry<String, Phone> p : phones.entrySet()) log = log.replace(p.getValue().uid, p.getKey());
                System.out.println("  WalkieService: " + log);
            }
        }
    }

    private static int id(Phone phone, String view) {
        return phone.screen().getResources().getIdentifier(view, "id", phone.screen().getPackageName());
    }
}
