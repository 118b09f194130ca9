/*
 * Declares an empty web controller with no actions of its own.
 */
package com.jalderen;

import com.jalderen.web.Controller;

public class T1Controller extends Controller {

}
