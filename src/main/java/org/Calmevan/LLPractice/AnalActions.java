/*
 * Holds string constants for analytics actions and categories, and builds an event label from a
 * Score.
 */
package org.Calmevan.LLPractice;

public class AnalActions {
	static final String Action_MUSIC_ABORT = "Abort!";
	static final String Action_MUSIC_START = "live!";
	static final String Action_NAVIGATION = "NAVI!";
	static final String Action_RESULTS = "OK!";
	static final String Catagory_game = "Game";
	static final String Catagory_navi = "Navigation";
		
		/**
		 * @param Action
		 * ex : AnalActions.Action_MUSIC_START
		 * @param sc
		 * score whose p, gr, gd, bd, ms and score go into the label
		 * @return
		 */
		public static String genStatistics(final String Action,Score sc){
			// The label stays empty when sc is null; otherwise it reads like
			// "p=1,gr=2,gd=0,bd=0,ms=0,sc=100".
			String Label = "";
			if (sc != null){
				Label += "p="+sc.p;
				Label += ",gr="+sc.gr;
				Label += ",gd="+sc.gd;
				Label += ",bd="+sc.bd;
				Label += ",ms="+sc.ms;
				Label += ",sc="+sc.score;
			}
			
			return Label;
		}

}
