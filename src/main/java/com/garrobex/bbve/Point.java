/*
 * Holds a pair of float coordinates; toString renders them as "x, y".
 */
package com.garrobex.bbve;

class Point{
	float x, y;

	@Override
	public String toString () {
		return x + ", " + y;
	}
}
