/*
 * Checked exception that carries only a message and adds no fields of its own.
 */
package org.Calmevan.LLPractice;

class KeyGenException extends Exception{
        public KeyGenException(String msg){
        super(msg);
        }
    }
