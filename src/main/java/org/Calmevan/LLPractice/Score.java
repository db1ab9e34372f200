/*
 * Plain public fields for a score: five ints, the total score and two float averages.
 */
package org.Calmevan.LLPractice;

public class Score {
    public int p, gr, gd, bd, ms;
    public int score;
    public float avgacc;
    public float avglatency;
}
