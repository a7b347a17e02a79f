/* Stand-in for Firebase's DatabaseError; the in-memory stand-in never cancels a read. */
package com.google.firebase.database;

/**
 * This is empty here; Firebase's DatabaseError carries a code, a message and details.
 */
public class DatabaseError {
}
