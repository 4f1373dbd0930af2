/*
 * Declares an entry point whose main method does nothing when run.
 */
package com.garritro.feedback.bs;

public class MainClass {
    public static void main(String args[]) {
    }
}
