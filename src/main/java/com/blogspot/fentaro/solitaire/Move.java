/*
 * A serializable record of one move: the card id, the column and destination bytes, and two flags,
 * one of them pup.
 */
package com.blogspot.fentaro.solitaire;

import java.io.Serializable;

public class Move implements Serializable{
	private static final long serialVersionUID = -2268444995034436209L;
	public int id;
	public byte c;
	public boolean up;
	public byte a;
	public boolean pup;
	/**
	 * The column argument is kept in c and the destination in a.
	 */
	public Move(int id,byte column,boolean u,byte destination,boolean pup){
		this.id=id;
		this.c=column;
		this.up=u;
		this.a = destination;
		this.pup = pup;
	}
}
