/*
 * Holds the player's totals and converts them to and from a JSON string tagged with version key
 * "v". loadFromJson applies the data only when that version equals SERIAL_VERSION, and
 * toString/toBytes write it back in the same shape. unionWith merges this record with a server
 * copy into a new record.
 */
package com.blogspot.fentaro.solitaire;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveGame implements Serializable{

	private static final long serialVersionUID = -8955506213516641754L;
	private static final int SERIAL_VERSION = 1;
	
	public int gamesWon;
	public int games;
	public int countUndo;
	public long time;
	public boolean isSave;
	public SaveGame(){}
	
	/**
	 * The bytes are decoded with the platform default charset, the same one toBytes uses.
	 */
	public SaveGame(byte[] data) {
		if (data != null) {
			loadFromJson(new String(data));
		}
	}
	
	public SaveGame(String JSONData) {
		if (JSONData != null) {
			loadFromJson(JSONData);
		}
	}
	
	private static final String VERSION = "v";
	private static final String GAMES_WON = "gamesWon";
	private static final String GAMES = "games";
	private static final String COUNT_UNDO = "countUndo";
	private static final String TIME = "time";
	private static final String IS_SAVE = "isSave";
	public void loadFromJson(String JSONData) {
		// Null or blank input leaves every field at its default of 0 or false.
		if (JSONData == null || JSONData.trim().equals("")) {return;}
		try {

			JSONObject jSonData = new JSONObject(JSONData);
			int version = jSonData.getInt(VERSION);
			
			if (version == SERIAL_VERSION) {

				// Each value is read as a string and then parsed; getString gives the text form of
				// the numbers that toString writes. A parse failure part way through leaves the
				// earlier fields already set.
				gamesWon = Integer.parseInt(jSonData.getString(GAMES_WON));
				games = Integer.parseInt(jSonData.getString(GAMES));
				countUndo = Integer.parseInt(jSonData.getString(COUNT_UNDO));
				time = Long.parseLong(jSonData.getString(TIME));
				// Any nonzero value loads as true, matching the 0/1 that toString writes.
				isSave = Integer.parseInt(jSonData.getString(IS_SAVE))==0?false:true;
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}
	}
	
	public byte[] toBytes() {
		return toString().getBytes();
	}
	
	@Override
	public String toString() {
		try {
			JSONObject jsonData = new JSONObject();
			jsonData.put(VERSION, SERIAL_VERSION);
			jsonData.put(GAMES_WON, gamesWon);
			jsonData.put(GAMES, games);
			jsonData.put(COUNT_UNDO, countUndo);
			jsonData.put(TIME, time);
			jsonData.put(IS_SAVE, isSave==false?0:1);
			return jsonData.toString();
		} catch (JSONException ex) {
			ex.printStackTrace();
			// The failure is rethrown unchecked, so callers of toString and toBytes never get an
			// empty string.
			throw new RuntimeException("Error converting save data to JSON.", ex);
		}
	}
	
	/**
	 * If either side is marked saved, each counter takes the larger value, so local gamesWon 3 and
	 * server 5 give 5, and ties keep this side. If neither is saved, the server values are copied.
	 * The result is always marked saved.
	 */
	public SaveGame unionWith(SaveGame server) {
		SaveGame current = new SaveGame();
		if(this.isSave || server.isSave){
			if(this.gamesWon < server.gamesWon)
				current.gamesWon = server.gamesWon;
			else
				current.gamesWon = this.gamesWon;
			
			if(this.games < server.games)
				current.games = server.games;
			else
				current.games = this.games; 
			
			if(this.countUndo < server.countUndo)
				current.countUndo = server.countUndo;
			else
				current.countUndo = this.countUndo;
			
			if(this.time < server.time)
				current.time = server.time;
			else
				current.time = this.time;	
		}else{
			current.gamesWon = server.gamesWon;
			current.games = server.games; 
			current.countUndo = server.countUndo;
			current.time = server.time;	
		}
		current.isSave = true;
			
		return current;
	}
	
}
