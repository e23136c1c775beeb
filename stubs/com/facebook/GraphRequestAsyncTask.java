// Stand-in for the Facebook SDK's GraphRequestAsyncTask (com.facebook, not available here): the
// handle executeAsync returns; the app never uses it.
package com.facebook;

public class GraphRequestAsyncTask {
}
