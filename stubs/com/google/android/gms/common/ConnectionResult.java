// Stand-in for Play services' ConnectionResult (com.google.android.gms.common, not available
// here): a type only; the stand-in client never fails to connect.
package com.google.android.gms.common;

public class ConnectionResult {
}
