package com.blogspot.fentaro.solitaire;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.blogspot.fentaro.solitaire.free.R;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Util {
	public static int SDK_INT;
	/**
	 * Card width and height in pixels, set by areCalcDone.
	 */
	public static int cw;
	public static int ch;
	/**
	 * Height and width of each rank and suit bitmap.
	 */
	public static int size;
	public static Bitmap[] numR;
	public static Bitmap[] numB;
	public static Bitmap[] colors;
	/**
	 * View ids of the 52 cards in card-id order: suit = id % 4 (suits 1 and 2 red), rank = id / 4.
	 */
	public static final int[] ids = new int[] {R.id.card0,R.id.card1,R.id.card2,R.id.card3,R.id.card4,
	R.id.card5,R.id.card6,R.id.card7,R.id.card8,R.id.card9,R.id.card10,R.id.card11,R.id.card12,R.id.card13,
	R.id.card14,R.id.card15,R.id.card16,R.id.card17,R.id.card18,R.id.card19,R.id.card20,R.id.card21,
	R.id.card22,R.id.card23,R.id.card24,R.id.card25,R.id.card26,R.id.card27,R.id.card28,R.id.card29,
	R.id.card30,R.id.card31,R.id.card32,R.id.card33,R.id.card34,R.id.card35,R.id.card36,R.id.card37,
	R.id.card38,R.id.card39,R.id.card40,R.id.card41,R.id.card42,R.id.card43,R.id.card44,R.id.card45,
	R.id.card46,R.id.card47,R.id.card48,R.id.card49,R.id.card50,R.id.card51};
	private static final String[] RANKS = new String[] {"A","2","3","4","5","6","7","8","9","10","J","Q","K"};
	private static final String[] SUITS = new String[] {"\u2660","\u2665","\u2666","\u2663"};

	/**
	 * Draws the rank and suit marks for the current card width. Two of them fit side by side, at x
	 * 3 and size+2.
	 */
	public static void initBitmaps(Context context) {
		// Must follow areCalcDone. For example, cw 60 gives size 28, while a cw under 6 gives 0 or
		// less, which createBitmap rejects.
		size = (cw-4)/2;
		numR = new Bitmap[RANKS.length];
		numB = new Bitmap[RANKS.length];
		for (int i=0; i<RANKS.length; i++) {
			numR[i] = text(RANKS[i], Color.RED);
			numB[i] = text(RANKS[i], Color.BLACK);
		}
		colors = new Bitmap[SUITS.length];
		// Indexes 1 and 2 are red, as in the ids' suit = id % 4.
		for (int i=0; i<SUITS.length; i++)
			colors[i] = text(SUITS[i], (i == 1 || i == 2)?Color.RED:Color.BLACK);
	}

	private static Bitmap text(String label, int color) {
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextSize(size*0.9f);
		// "10" is the widest label: it is narrowed to fit.
		float w = p.measureText(label);
		// For example, size 28 sets a text size of 25.2, and a label measuring 30 is scaled by
		// 28/30.
		if (w > size)
			p.setTextScaleX(size/w);
		// Center alignment puts x at the middle; the baseline at 0.85 of the height leaves room
		// below it.
		new Canvas(b).drawText(label, size/2f, size*0.85f, p);
		return b;
	}

	/**
	 * Serializes o into the app's private file name.
	 */
	public static void save(Context context, Object o, String name) {
		// Any failure is swallowed, so a caller can't tell whether the file was written.
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
			out.writeObject(o);
			out.close();
		} catch (Exception e) {}
	}

	/**
	 * Returns null where the file is missing or can't be read.
	 */
	public static Object load(Context context, String name) {
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(name));
			Object o = in.readObject();
			in.close();
			return o;
		} catch (Exception e) {
			return null;
		}
	}

	public static void deleteFile(Context context, String name) {
		context.deleteFile(name);
	}

	/**
	 * Empty input gives "". Bytes print signed, so ids 0 to 51 read as they are: {51,0} gives
	 * "51,0".
	 */
	public static String toCommaSep(byte[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<values.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(values[i]);
		}
		return sb.toString();
	}
}
