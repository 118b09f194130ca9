/*
 * An empty controller that inherits all of its behaviour from Controller.
 */
package com.jalderen;

import com.jalderen.web.Controller;

public class T2Controller extends Controller {

}
