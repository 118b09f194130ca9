/*
 * Starts the server returned by TPServer.me() and does nothing else.
 */
package pridelor;

import com.jalderen.permanent.TPServer;

public class Main {

    public static void main(String[] args) {
    	TPServer.me().start();
    }
    
}
