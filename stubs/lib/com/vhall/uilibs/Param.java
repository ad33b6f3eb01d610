/*
 * Stand-in for the Vhall live SDK's streaming service and player (not served by any registry),
 * written from the app's calls only: the app keeps one Param as its live-streaming parameters
 * (ZishiApplication.param) and reads none of its fields.
 */
package com.vhall.uilibs;

public class Param {

    public Param() {
    }
}
