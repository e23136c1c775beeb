// Stand-in for the Facebook SDK's Profile (com.facebook, not available here): a type only.
package com.facebook;

public final class Profile {
}
