/*
 * Empty controller base; MainServer registers the public ActionKey methods of its subclasses as
 * request handlers.
 */
package com.game;

public class GameController {

}
