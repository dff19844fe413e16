/*
 * Empty package-private class with no members or behaviour.
 */
package com.zenrodor.java.ui.util.ui;

class MultilanguageClosure {}
