// Stand-in for the maker's persistent game server (com.jalderen): one client connection.
package com.jalderen.permanent.data;

public class Session {
}
