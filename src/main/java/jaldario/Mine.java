package jaldario;

import java.awt.Point;

import javax.swing.ImageIcon;

public class Mine extends Cell {

	public Mine(Field field, Point position) {
		super(field,position, "mine.gif");
	}
	/**
	 * super.discover() shows mine.gif and counts the cell first, then the icon is replaced with
	 * wrong.gif to mark the mine that was hit.
	 */
	public void discover() {
		super.discover();
		button.setIcon(new ImageIcon(getClass().getResource("/icons/wrong.gif")));
		// gameLost() reveals only unknown cells, so the wrong.gif set here stays visible.
		field.gameLost();
	}

	public void button2Clicked() {
		/*
		 * Nothing will be done with a Mine and middle click
		 */
	}
}
