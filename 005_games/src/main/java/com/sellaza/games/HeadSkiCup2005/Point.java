/*
 * Mutable pair of integer x and y coordinates with public fields.
 */
package com.sellaza.games.HeadSkiCup2005;

public final class Point {

	public int x;
	public int y;

}
