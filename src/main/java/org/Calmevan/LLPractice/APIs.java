/*
 * Declares the empty package-private class APIs.
 */
package org.Calmevan.LLPractice;

class APIs {}
