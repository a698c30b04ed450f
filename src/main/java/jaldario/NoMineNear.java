package jaldario;

import java.awt.Point;

/**
 * 
 *	The default EmptyCell with 0 NeighBourhood containing a mine.
 *	If we discover it, discover recursively all its neighours
 * 
 */
public class NoMineNear extends EmptyCell {
	public NoMineNear(Field field, Point position) {
		super(field,position,0);
	}
	/**
	 * Override of discover in order to discover all the neighours.
	 */
	protected void discover() {
		super.discover();
		discoverNeighbours();
	}
}
