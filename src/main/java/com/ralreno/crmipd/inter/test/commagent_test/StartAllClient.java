/*
 * Declares an entry point whose main is empty, so running it does nothing.
 */
package com.ralreno.crmipd.inter.test.commagent_test;

public class StartAllClient {

    public static void main(String[] args) {
    }
}
