package com.blogspot.fentaro.solitaire;

import java.io.Serializable;

/**
 * A serializable pairing of an id with a card byte array, which is kept as passed.
 */
public class Winnable implements Serializable{
	private static final long serialVersionUID = -1168444995034436209L;
	public int id;
	public byte[] cards;
	public Winnable(int id,byte[] card){
		this.id=id;
		this.cards=card;
	}
}
