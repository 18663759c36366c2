/*
 * A View that shows one card, with its suit and rank taken from where its view id sits in
 * Util.ids: position i gives suit i % 4 and rank i / 4, so position 9 gives suit 1, rank 2. onDraw
 * paints the face only while up is set and Util.colors is loaded.
 */
package com.blogspot.fentaro.solitaire;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class Card extends View {
	public int id=-1;
	private final int suit;
	private final int rank;
	public int y=-1;
	public byte in_colomn =-1;
	public long lastTapTime = -1; 
	public boolean up=false;
	public Card(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		int id = this.getId();
		int pos_card=-1;
		for(int i = 0;i<Util.ids.length;i++){
			if(id==Util.ids[i]){
				pos_card=i;
				break;
			}
		}
		this.suit = pos_card % 4;
		this.rank = pos_card == 0 ? 0: pos_card / 4;
	}
	
	public Card(Context context) {
		this(context, null);
	}
	@Override
	protected void onDraw(Canvas canvas) {
	    if(up && Util.colors!=null){
	       // Suits 1 and 2 get the red rank bitmap (numR) and the others the black one (numB); the
	       // suit image is then drawn just past the rank image, at x = Util.size + 2.
	       canvas.drawBitmap(suit == 1 || suit == 2? Util.numR[rank]:Util.numB[rank], 3, 3, null);
	       canvas.drawBitmap(Util.colors[suit], Util.size+2, 3, null);
	    }
	} 
}
