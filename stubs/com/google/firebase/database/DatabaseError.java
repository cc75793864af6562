// In-process stand-in for Firebase's Realtime Database SDK. No read is ever refused by the
// in-process tree, so nothing makes one of these.
package com.google.firebase.database;

public class DatabaseError {
}
