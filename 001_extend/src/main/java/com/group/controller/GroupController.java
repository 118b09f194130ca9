/*
 * Declares an empty web controller with no actions of its own.
 */
package com.group.controller;

import com.jalderen.web.Controller;

public class GroupController extends Controller {
}
