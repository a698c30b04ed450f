package jaldario;

import java.awt.Point;

public class EmptyCell extends Cell {
	/**
	 * The number of Mined-cell around the current cell.<br>
	 * It will also be used in NoMineNear's constructor.
	 */
	protected int nbOfMinedNeighbours;
	public EmptyCell(Field field, Point position, int nbOfMinedNeighbours) {
		super(field,position, "free"+nbOfMinedNeighbours+".gif");
		this.nbOfMinedNeighbours = nbOfMinedNeighbours;
	}
	/**
	 * Discover (Reveal) all the neighHours not marked as containing a mine.
	 */
	protected void discoverNeighbours() {
		for (int i=-1; i<=1; i++) 
			for (int j=-1; j<=1; j++) {
				int x = (int) position.getX() + i;
				int y = (int) position.getY() + j;

				// Bounds are checked before getCellAt(), which indexes the array directly and
				// would throw outside the grid; marked cells are never revealed by this path.
				if ((x >= 0) && (x < field.getWidth()) && (y >= 0) &&
					(y < field.getHeight()) &&
					(!field.getCellAt(new Point(x,y)).isKnown()) && (!field.getCellAt(new Point(x,y)).isMineMarked()))
					field.getCellAt(new Point(x,y)).discover();					
			}
	}
	/**
	 * 
	 * @return the number of NeighBours already marked as Containing Mines.
	 */
	protected int nbOfMarkedNeighBours() {
		int nbMarked = 0;
		for (int i=-1; i<=1; i++) 
			for (int j=-1; j<=1; j++) {
				int x = (int) position.getX() + i;
				int y = (int) position.getY() + j;

				// The cell itself is included in the 3x3 scan, but it is revealed, so it cannot be
				// marked and adds nothing.
				if ((x >= 0) && (x < field.getWidth()) && (y >= 0) &&
					(y < field.getHeight()) &&
					(field.getCellAt(new Point(x,y)).isMineMarked()))
					nbMarked++;
			}
		return nbMarked;
	}

	protected void button2Clicked() {
		/*
		 * If the number of marked neighHours is equals to this.nbOfMinedNeighbours
		 * Discover the other ones.
		 */
		if ((known) && (nbOfMarkedNeighBours() == nbOfMinedNeighbours))
			discoverNeighbours();
	}
}
