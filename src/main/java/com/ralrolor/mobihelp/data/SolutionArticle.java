package com.ralrolor.mobihelp.data;

/**
 * A solution article as the help desk sends it and the local storage keeps it.
 */
public class SolutionArticle {

	private String title;

	private String body;

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}
}
