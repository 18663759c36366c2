/*
 * Runs a solitaire game whose 52 card views live in col as a foundation, a stock pile and seven
 * tableau columns, moved by drag, double tap or automatic finish and reversible through an undo
 * history. touchListener hands each release to moveToCol or autoMove, which check canMoveHere and
 * then call moveViewToCol to relocate the card, turn up the next card of the source column and
 * detect a win. areCalcDone must derive the layout from the board size before init, a deal or a
 * restore can run. onPause saves the board; statistics in mSaveGame are kept locally, merged with
 * cloud state and reported to games services when signed in.
 */
package com.blogspot.fentaro.solitaire;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blogspot.fentaro.solitaire.free.R;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.appstate.AppStateStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class FullscreenActivity extends BaseGameActivity {

	
	/**
	 * Two ACTION_UP events on the same card less than this many milliseconds apart count as a
	 * double tap, which sends the card to autoMove instead of being treated as a drop.
	 */
	private static final short doubleTabTime = 350; 
	private static final int TEN_THOUSAND = 10000;
	private static final int MILLIS_PER_SECOND = 1000;
	private static final int HUNDRED = 100;
	private static final int STATE_KEY = 0;
	private float density;
	private SharedPreferences pref;
	private SharedPreferences.Editor edit;
	/**
	 * Vertical gap between face-down cards in a tableau column, set to boardHeight/48 in
	 * areCalcDone; a 720-pixel board gives 15.
	 */
	private int step_for_closed;
	private TextView info;
	/**
	 * Index 0 is the foundation, index 1 is the stock and waste pile, and indexes 2..8 are the
	 * seven tableau columns. initCol always creates exactly COLUMNS (9) lists.
	 */
	private List<List<Card>> col;
	private View area, share;
	/**
	 * During auto-finish, the lowest card id in allLeft not yet moved; it indexes allLeft
	 * directly.
	 */
	private byte currView;
	/**
	 * Auto-finish work list indexed by card id: autoFinishCheck fills it with every tableau card,
	 * and each entry is set to null once it is handed to autoMove.
	 */
	private Card[] allLeft;
	/**
	 * Preference key under which onPause stores needReset; areCalcDone reads it with a default of
	 * true, so a first run deals a fresh game.
	 */
	private static final String resetKey = "n";
	private static final String POPUP_UNDO = "popUndo";
	private static final byte COLUMNS = 9;
	private int margin;
	/**
	 * needReset true makes onCreate deal a new game instead of restoring the saved board, and
	 * startNewGame clears it. portrait is set by isLandscape and makes onCreate, onPause and
	 * onResume skip their work.
	 */
	private boolean needReset, portrait;
	/**
	 * Running count of game entries received, posted to the service as ah and stored under the
	 * same preference key.
	 */
	private int alreadyHave;
	/**
	 * Left pixel offset of each of the nine columns, i*(margin+Util.cw); findColomn maps a drop x
	 * back to an index with it.
	 */
	private int[] columnX;
	private float tileSpacing;
	/**
	 * The 52 card ids in deal order; startNewGame deals them by position and saves them as bc, and
	 * sendWonGame uploads them after a random deal is won.
	 */
	private byte[] cards;
	/**
	 * Vertical offset per card used by moveViewToCol when appending to a tableau column,
	 * boardHeight/13; fixColomnStep later replaces these offsets.
	 */
	private int step;
	/**
	 * Top offsets of the four foundation rows, i + i*Util.ch. A foundation card sits at
	 * finish[id%4], a face-up stock card at finish[1] and face-down stock cards at finish[2].
	 */
	private int[] finish;
	AlertDialog.Builder builder;
	/**
	 * Undo stack of Move records, newest last. One user action may push several entries, and undo
	 * and moveToCol pop the matching number.
	 */
	private List<Move> history;
	private View undo; 
	private Random random;
	private Handler handler;
	private AlertDialog dialog;
	/**
	 * Deal picked by loadNextGame; an id below zero means no unplayed winnable deal was found.
	 */
	private Winnable nextGame;
	private View set;
	/**
	 * Reruns areCalcDone every 200 ms until the board has landscape dimensions, then runs init.
	 */
	private Runnable tryToInit;
    /**
     * Board size in pixels with the longer display side as width, filled by isLandscape.
     */
    private static int boardHeight;
    private static int boardWidth;
    private View sign_in, sign_out;
    /**
     * Offset between the touch point and the card's margins at ACTION_DOWN, so ACTION_MOVE keeps
     * the card under the finger at the same relative point.
     */
    private int xDelta;
    private int yDelta;
    /**
     * Id of the card being dragged, or -1 when none; touches on other cards are swallowed while it
     * is set.
     */
    private int nowMoving = -1;
    /**
     * Id of the winnable deal in play, or -1 for a random shuffle; persisted under
     * currWinnableGame.
     */
    private int currWinnableGame;
	/**
	 * True while undo replays a Move, so moveToCol takes its reverse branch and flipUp and
	 * flipDown record nothing.
	 */
	private boolean isFromHistory;
	/**
	 * Wall-clock start of the current game in ms; a win or a new deal adds the elapsed seconds to
	 * mSaveGame.time and restarts it.
	 */
	private long thisGameStarted = System.currentTimeMillis();
	AdView adView;
	/**
	 * Ids of winnable deals already won, saved as ap; loadNextGame skips them and askForWinnables
	 * counts what remains.
	 */
	private List<Integer> alreadyPlayed;
	private static final String WINNABLES = "winn";
	/**
	 * Sixteen card-back drawables, indexed by the tag of the settings view passed to setBack.
	 */
	private static final int[] backIds = new int[] {R.drawable.c0,R.drawable.c1,R.drawable.c2,
	R.drawable.c3,R.drawable.c4,R.drawable.c5,R.drawable.c6,R.drawable.c7,R.drawable.c8,R.drawable.c9,
	R.drawable.c10,R.drawable.c11,R.drawable.c12,R.drawable.c13,R.drawable.c14,R.drawable.back};
	private int back = R.drawable.back; 
	/**
	 * Won deals not yet acknowledged by the service, joined with ';' and kept in the winnable
	 * preference.
	 */
	private String saved_winnable;
	/**
	 * Cached winnable deals saved under WINNABLES; loadNextGame, addStringToWinnables and the
	 * removal task lock on the activity while changing it.
	 */
	private List<Winnable> winnables;
	private boolean areCalcDone;
	/**
	 * True while an auto-finish chain runs; it keeps moveViewToCol from starting another check and
	 * makes autoMove attach the listener that moves the next card.
	 */
	private boolean isFromAutoCheck;
	private View.OnTouchListener touchListener;
	
	public FullscreenActivity() {
		super();
		setRequestedClients(5);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		
		// When portrait is set, only a landscape orientation is requested and all setup below is
		// skipped.
		if (portrait)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else {
			// Util.SDK_INT is read later to choose between API-level paths, such as the
			// ACTION_MASK use and recreate.
			Util.SDK_INT = Build.VERSION.SDK_INT;
			
			pref = PreferenceManager.getDefaultSharedPreferences(this);
			edit = pref.edit(); 
			handler = new Handler();
			
			// Computes the layout if the board is already landscape; otherwise areCalcDone posts
			// tryToInit to retry.
			areCalcDone = areCalcDone();
			
			setContentView(R.layout.activity_fullscreen);
			
			// Drag handler that turn attaches to face-up cards only. It returns false for a
			// face-down card so the event is not consumed.
			touchListener = new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					log("onTouch");
					Card v = (Card) view;
					if (v.up) {
						// Multi-touch guard: while one card is being dragged, events on any other
						// card are consumed and ignored.
						if ( (nowMoving > -1) && (nowMoving != v.id) )
							return true;
		                final int x = (int) event.getRawX();
		                final int y = (int) event.getRawY();
						final int act;
						// ACTION_MASK strips the pointer index bits on SDK levels above 4; older
						// levels use the raw action.
						if (Util.SDK_INT > 4) 
							act = event.getAction() & MotionEvent.ACTION_MASK;
						else
							act = event.getAction();
						
		                RelativeLayout.LayoutParams lParams;
		                switch (act) {
		                case MotionEvent.ACTION_DOWN:
		                		nowMoving = v.id;
		                    	v.bringToFront();
		                        lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
		                        xDelta = x - lParams.leftMargin;
		                        yDelta = y - lParams.topMargin;
		                        break;
		                case MotionEvent.ACTION_UP:
		                	
		                	long thisTime = System.currentTimeMillis();
		            		// A second release within doubleTabTime, say 200 ms after the first,
		            		// autoMoves the card, and lastTapTime becomes -1 so a third tap starts
		            		// a new pair. A slower release is a drop on the column under the raw
		            		// x.
		            		if ((thisTime - v.lastTapTime) < doubleTabTime) {
		            			autoMove(v,false);
		            			v.lastTapTime = -1;
		            		} else {
		            			v.lastTapTime = thisTime;
		            			moveToCol(findColomn(x),v);
		            		}
		            		// The card's current column is respaced whichever branch ran; after a
		            		// successful move that is the destination.
		            		fixColomnStep(v.in_colomn);
		        			nowMoving =-1;
		                    break;
		                case MotionEvent.ACTION_CANCEL:
		                	
		                	// A cancelled gesture returns the card to its stored position without
		                	// recording a move.
		                	goBack(v);
		                	nowMoving =-1;
		                    break;
		                case MotionEvent.ACTION_MOVE:
		                        // Dragging only rewrites margins; col, in_colomn and v.y stay
		                        // unchanged until the release.
		                        lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
		                        lParams.leftMargin = x - xDelta;
		                        lParams.topMargin = y - yDelta;
		                        v.setLayoutParams(lParams);
		                    break;
		                case MotionEvent.ACTION_OUTSIDE:
		                	
		                	goBack(v);
		                	nowMoving =-1;
		                    break;
		                default:
		                    break;
		                }
	                	
	                	return true;
	                }
					return false;
				}
			};
			
			isFromHistory = false;
			
			Files.init(this);


			// loadLocal fills mSaveGame from the e preference. If it holds no games, no time and
			// isSave is false, statistics under g, gw, cu and t are copied in once, isSave is set
			// and the record saved, so the copy does not repeat.
			loadLocal();
			if (mSaveGame.games < 1 && mSaveGame.time < 1 && !mSaveGame.isSave) {
				
				int gamesSaved = pref.getInt("g", -1);
				if (gamesSaved > 0) {
					mSaveGame.gamesWon = pref.getInt("gw", 0);
					mSaveGame.games = gamesSaved;
					mSaveGame.countUndo = pref.getInt("cu", 0);
					mSaveGame.time = pref.getInt("t", 0);
					mSaveGame.isSave = true;
					saveLocal();
				}
			}
			
			tryToInit = new Runnable() {

				@Override
				public void run() {

					areCalcDone = areCalcDone();
					if (areCalcDone)
						init();
				}
			};
			
			// With the layout ready, a pending reset deals a new winnable game; otherwise the
			// board saved as ac by onPause is rebuilt. If the layout is not ready, init runs later
			// from tryToInit without dealing or restoring.
			if (areCalcDone) {
				init();

				if (needReset)
					loadWinnableGameUnique();
				else {
					int [][] ac = (int[][]) Util.load(FullscreenActivity.this, "ac");
					if (ac != null)
						restore(ac);
				}
			}
			// Runs in the background and may fetch more winnable deals from the service.
			askForWinnables();
			isFromAutoCheck = false;
			area = findViewById(R.id.area);
			share = findViewById(R.id.share);
			initPlayServices();
		}
	}
	
	public void log(String msg) {
		Log.d("temp", msg);
	}
	

	private void initPlayServices() {

		sign_in = findViewById(R.id.button_sign_in);
		sign_out = findViewById(R.id.button_sign_out);
		sign_in.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				beginUserInitiatedSignIn();
			}
		});
		sign_out.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signOut();
				showSignIn(true);
			}
		});
	}
	
	/**
	 * Shows the sign-in button when in is true and the sign-out button otherwise, never both.
	 */
	private void showSignIn(boolean in) {
		if (in) {
			sign_in.setVisibility(View.VISIBLE);
			sign_out.setVisibility(View.GONE);
		} else {
			sign_in.setVisibility(View.GONE);
			sign_out.setVisibility(View.VISIBLE);			
		}
	}
	
	/**
	 * Stores the chosen back and repaints each face-down card from column index 1 on; foundation
	 * cards at index 0 are skipped.
	 */
	protected void updateBack() {

		edit.putInt("back", back).commit();
		for (byte i=1; i<col.size(); i++) {
			for (byte k=0; k<col.get(i).size(); k++) {
				Card v = col.get(i).get(k);
				if (!v.up)
					v.setBackgroundResource(back);
			}
		} 
	}

	/**
	 * Sends a card to the first column, scanning indexes upward from 0, that canMoveHere allows,
	 * skipping its own column and the stock. With isFromAutoFinish only the foundation is tried.
	 */
	private void autoMove(Card v, boolean isFromAutoFinish) {
		if (v != null) {
			byte cur = v.in_colomn;
			boolean moved = false;
			boolean singleCard = true;
			int left = 0;
			int top = 0;
			int dy = 0;
			byte colns = 0;
			byte endCol = (byte) (isFromAutoFinish ? 1 : col.size());
			for (byte i=0; i<endCol; i++) {

				if (cur != i)
					if (i != 1)
						if (canMoveHere(v,i)) {

							boolean prevUp = true;
							int card_in_col = 0;
							// card_in_col and prevUp record whether the card above v in its column
							// was face up, so undo can turn it back down.
							if (cur > 1) {
								card_in_col = col.get(cur).indexOf(v);
								if (card_in_col-1 > -1)
									prevUp = col.get(cur).get(card_in_col-1).up;
							}
							// v has cards after it: a tableau target hands the whole stack to
							// moveToCol, which records history and animates nothing here; the
							// foundation cannot take a stack, so only stacking order is repaired
							// and the scan goes on.
							if (cur > 1 && card_in_col < col.get(cur).size()-1) {
								if (i >= 2) {
									moveToCol(i,v);
									singleCard = false;
									break;
								} else
									bringToFront(v, cur);
							} else {

								// A single card is recorded and its animation offsets are taken
								// before moveViewToCol changes its margins. Moving from column 5
								// to column 0 with columns 142 pixels apart gives left 710 and
								// colns 5.
								history.add(new Move(v.id, cur, true,(byte) 0, prevUp));
								showHideUndo();
								colns = (byte) Math.abs(i - cur);
								left = -(columnX[i]-columnX[cur]);
								top = v.getTop();
								// dy converts the vertical travel to density-independent units and
								// halves it, so longer trips take longer.
								dy = (int) (Math.abs(v.y-top)/density/2f);
								
								moveViewToCol(i,v,cur);
								fixColomnStep(i);
								fixColomnStep(cur);
								moved = true;
								break;
							}
						}
			}
			// A stack moved through moveToCol gets no animation here.
			if (singleCard)
			if (moved){
				// The card already has its new margins; the animation starts at the old offset and
				// ends at zero, so it appears to slide from where it was. Duration is 70 ms per
				// column crossed plus dy: 5 columns and dy 40 give 390 ms.
				TranslateAnimation animation =  new TranslateAnimation( 0, left
																	    ,0, 0 
																	    ,0, -(v.y-top)
																	    ,0, 0);
				animation.setDuration(colns*70+dy);
				
				// Only during auto-finish does the end of each slide start the next card, so cards
				// fly one after another rather than all at once.
				if (isFromAutoCheck)
				animation.setAnimationListener(new Animation.AnimationListener() {
		            @Override
		            public void onAnimationStart(Animation animation) {

		            }

		            @Override
		            public void onAnimationRepeat(Animation animation) {
		            }

		            @Override
		            public void onAnimationEnd(Animation animation) {
		            	
						if (allLeft != null) {
							// currView is the lowest id still waiting. Once it passes 50, or no
							// card is left, auto-finish is marked done.
							for (byte i=currView; i<52; i++) {
								if (allLeft[i] != null) {
									currView = i;
									break;
								}
							}
							// If the search found no card, allLeft[currView] is still null and the
							// chain stops.
							if (allLeft[currView] != null) {
								autoMove(allLeft[currView],true);
								allLeft[currView] = null;
							} else
								isFromAutoCheck = false;
							
							if (currView > 50)
								isFromAutoCheck = false;
						}
		            }
		        });
				v.bringToFront();
				v.startAnimation(animation);
			} else {
				// Nothing could take the card: a 50 ms nudge of 20 dp, leftward for tableau cards
				// and rightward for others, signals the refusal.
				int hor = (int) ((cur > 1)?-20f*density:20f*density);
				TranslateAnimation animation =  new TranslateAnimation( 0, hor
																      ,0, 0 
																	  ,0, 0
																	  ,0, 0);
				animation.setDuration(50);
				v.bringToFront();
				v.startAnimation(animation);
			}
		}
	}

	

	/**
	 * Rebuilds the board from the rows onPause saved; addCard places each row and appends it to
	 * its column list in saved order.
	 */
	private void restore(int[][] ac) {
		
		initCol();
		for (int c[]:ac)
			addCard(c);
		
		bringToFront();
		
		// Raises the trailing run of face-up stock cards, walking back from the end; with an empty
		// stock i starts at -1 and the loop does not run.
		byte i = (byte) (col.get(1).size()-1);
		while ((i >= 0) && col.get(1).get(i).up) {
			col.get(1).get(i).bringToFront();
			i--;
		}
		
		showHideUndo();
		addAd();
	}
	


	/**
	 * Column 1 never accepts a card. The foundation always takes ids 0 to 3 and takes a higher id
	 * only when id-4 is already there. A tableau column takes ids above 47 only when empty, and
	 * any other id only when its top card is one that getCardsOn lists.
	 */
	private boolean canMoveHere(Card v, int c) {
		boolean canMove = true;
		if (c == 1) canMove = false;
		else {
			int on = 0;
			if (c > 1) {
				if (v.id > 47) {
					if (col.get(c).size() != 0)
						canMove = false;
				} else {	
					if (col.get(c).size() > 0)
						on = col.get(c).get(col.get(c).size()-1).id;
					// An empty column leaves on at 0, which refuses any id below 48; getCardsOn
					// never returns 0 anyway, as its results are at least id+2.
					canMove = (v.id < 48 && on == 0)?false:canBeOn(v.id,on);
				}
			}
			else {
				if (v.id >= 4) {
					canMove = false;
					
					for (byte i=0; i<col.get(0).size(); i++) {
						if (col.get(0).get(i).id == v.id-4) {
							canMove = true;
							break;
						}
					}
				}
			}
	
		}
		return canMove;
	}


	private boolean canBeOn(int id, int on) {
		int []arr = getCardsOn(id);
		return (arr[0] == on) || (arr[1] == on);
	}


	/**
	 * Lists the two card ids that id may be placed on, both in the next block of four ids.
	 * Residues 0 and 3 map to residues 1 and 2 and the other way round: id 8 gives 13 and 14, id 9
	 * gives 12 and 15.
	 */
	private int[] getCardsOn(int id) {
		int []arr = new int[2];
		switch (id % 4) {
			case (0):
				arr[0] = id + 5;
				arr[1] = id + 6;
				break;
			case (1):
				arr[0] = id + 3;
				arr[1] = id + 6;
				break;
			case (2):
				arr[0] = id + 2;
				arr[1] = id + 5;
				break;
			default:
				arr[0] = id + 2;
				arr[1] = id + 3;
				break;
		}
		return arr;
	}

	/**
	 * Moves v from column cur to c and lays it out: tableau cards stack at size*step, stock cards
	 * sit at finish[1], foundation cards at finish[id%4]. v.y mirrors the top margin because
	 * fixColomnStep, goBack and onPause read it rather than the layout.
	 */
	private void moveViewToCol(byte c, Card v, byte cur) {

		col.get(cur).remove(v);
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
		layoutParams.leftMargin = columnX[c];
		if (c > 0)
			if (c > 1)
				layoutParams.topMargin = col.get(c).size()*step;
			else
				layoutParams.topMargin = finish[1];
		else {
			layoutParams.topMargin = finish[v.id%4];
		}
		v.setLayoutParams(layoutParams);

		v.y = layoutParams.topMargin;
		v.in_colomn = c;
		col.get(c).add(v);
		// The new last card of the source tableau column is turned face up; turning an already
		// face-up card only reassigns its listeners.
		if (col.get(cur).size()>0) 
			if (cur > 1)
				turn(col.get(cur).get(col.get(cur).size()-1),true);
		v.bringToFront();
		
		// All 52 cards in the foundation means the game is won. Time is added and the clock
		// restarts, history is cleared so no undo is possible, and the stats are stored.
		if (c == 0 && col.get(0).size() == 52) {
			mSaveGame.gamesWon++;
			final int currGameTime = (int) ((System.currentTimeMillis()-thisGameStarted)/MILLIS_PER_SECOND);
			mSaveGame.time += currGameTime;
			thisGameStarted = System.currentTimeMillis();
			history = new ArrayList<Move>();
			showHideUndo();
			updateResult();
			Log.d("temp", "moveViewToCol "+mSaveGame.gamesWon);
			saveLocal();

			// The won record is gamesWon, games, countUndo, this game's seconds and total seconds,
			// the order sendWon reads by index.
			long[] curWon = new long[]{mSaveGame.gamesWon, mSaveGame.games, mSaveGame.countUndo, currGameTime, mSaveGame.time};
			List<long[]> wons = (List<long[]>) Util.load(this, "w");
			if (wons == null)
				wons = new ArrayList<long[]>();
			wons.add(curWon);
			
			// While signed out, wins pile up in "w". They are sent together at the next win made
			// while signed in, and "w" is cleared once they are.
			if (isSignedIn()) {

				sendWon(wons);
				Util.deleteFile(this, "w");
			} else 
				Util.save(this, wons, "w");
			
			// Only a random deal, with currWinnableGame below zero, is uploaded as a new winnable
			// game.
			if (currWinnableGame <0) 
				sendWonGame();

			removeFinishedGame();
			showFinishedDialog();
		} else 
			if (!isFromAutoCheck)
				autoFinishCheck();
	}
	
	/**
	 * Replays each stored win against the games services: time achievements from won[3], count
	 * achievements from won[0] and ratio achievements once enough games are played. Each
	 * achievement call goes ahead unless a preference keyed by its id holds false.
	 */
	private void sendWon(List<long[]> wons) {
		
		if (wons !=null && wons.size()>0) {
			GoogleApiClient client = getApiClient();
			int zeroUndos=0;
			for (long[] won : wons) {
				if (won[3] < 151)
					if (pref.getBoolean(getString(R.string.achievement_fast_one), true))
						Games.Achievements.unlock(client, getString(R.string.achievement_fast_one)); //fast_one
				if (won[3] < 121)
					if (pref.getBoolean(getString(R.string.achievement_very_fast), true))
						Games.Achievements.unlock(client, getString(R.string.achievement_very_fast)); //very_fast
				if (won[3] < 91)
					if (pref.getBoolean(getString(R.string.achievement_super_fast), true))
						Games.Achievements.unlock(client, getString(R.string.achievement_super_fast)); //super_fast
	
				Games.Leaderboards.submitScore(client,
						getString(R.string.leaderboard_victories), won[0]);
				// Ratios are scaled by 10000 with integer division: 30 wins in 40 games submit
				// 7500, and 12 undos over 40 games submit 3000. won[4]/won[0] submits total
				// seconds per win.
				Games.Leaderboards.submitScore(client,
						getString(R.string.leaderboard_win_ratio), (won[0] * TEN_THOUSAND / won[1]));
				Games.Leaderboards.submitScore(client,
						getString(R.string.leaderboard_least_undos), (won[2]*TEN_THOUSAND/won[1]));
				Games.Leaderboards.submitScore(client,
						getString(R.string.leaderboard_fastest_winner_won_games__total_time), won[4] / won[0]);
				Games.Leaderboards.submitScore(client,
						getString(R.string.leaderboard_fastest_win), won[3]);
	
				if (won[0] > 0) 
					if (pref.getBoolean(getString(R.string.achievement_nice_start), true))
						Games.Achievements.unlock(client, getString(R.string.achievement_nice_start)); //nice_start
				if (won[0] > 4) 
					if (pref.getBoolean(getString(R.string.achievement_go_on), true))
						Games.Achievements.unlock(client, getString(R.string.achievement_go_on)); //go_on
				if (won[0] > 9) 
					if (pref.getBoolean(getString(R.string.achievement_nice_beginning), true))
						Games.Achievements.unlock(client, getString(R.string.achievement_nice_beginning)); //nice_beginning
				if (won[0] > 19) 
					if (pref.getBoolean(getString(R.string.achievement_good_player), true))
						Games.Achievements.unlock(client, getString(R.string.achievement_good_player)); //good_player
				if (won[0] > 49) 
					if (pref.getBoolean(getString(R.string.achievement_very_good_player), true))
						Games.Achievements.unlock(client, getString(R.string.achievement_very_good_player)); //very_good_player
				// Percentages use integer division: 6 wins in 12 games give 50, which passes this
				// check, while 5 in 11 give 45.
				if ((won[1] > 9) && (HUNDRED*won[0]/won[1] > 49)) 
					if (pref.getBoolean(getString(R.string.achievement_50_win_ratio), true))
						Games.Achievements.unlock(client, getString(R.string.achievement_50_win_ratio)); //50_win_ratio
				if ((won[1] > 49) && (HUNDRED*won[0]/won[1] > 59)) 
					if (pref.getBoolean(getString(R.string.achievement_60_win_ratio), true))
						Games.Achievements.unlock(client, getString(R.string.achievement_60_win_ratio)); //60_win_ratio
				if (won[1] > 99 && HUNDRED*won[0]/won[1] > 69) 	
					if (pref.getBoolean(getString(R.string.achievement_70_win_ratio), true))
						Games.Achievements.unlock(client, getString(R.string.achievement_70_win_ratio)); //70_win_ratio
				if (won[1] > 199 && HUNDRED*won[0]/won[1] > 79) 
					if (pref.getBoolean(getString(R.string.achievement_80_win_ratio), true))
						Games.Achievements.unlock(client, getString(R.string.achievement_80_win_ratio)); //80_win_ratio
				if (won[1] > 499 && HUNDRED*won[0]/won[1] > 89){
					if (pref.getBoolean(getString(R.string.achievement_90_win_ratio), true))
						Games.Achievements.unlock(client, getString(R.string.achievement_90_win_ratio)); //90_win_ratio
				}
				if (won[1] > 999 && HUNDRED*won[0]/won[1] > 94){
					if (pref.getBoolean(getString(R.string.achievement_95_win_ratio), true))
						Games.Achievements.unlock(client, getString(R.string.achievement_95_win_ratio)); //95_win_ratio
				}
				if (won[1] > 1999 && HUNDRED*won[0]/won[1] > 98) {
					if (pref.getBoolean(getString(R.string.achievement_99_win_ratio), true))
						Games.Achievements.unlock(client, getString(R.string.achievement_99_win_ratio)); //99_win_ratio
				}
				// won[2] is the running undo total at that win, so only wins made before any undo
				// was counted raise zeroUndos.
				if (won[2] < 1) {
					zeroUndos++;
				}
			}
			// Incremental achievements advance by the number of stored wins, so a batch sent after
			// a signed-out period counts each win.
			if (pref.getBoolean(getString(R.string.achievement_awesome), true))
				Games.Achievements.increment(client, getString(R.string.achievement_awesome), wons.size()); //awesome
			if (pref.getBoolean(getString(R.string.achievement_double_awesome), true))
				Games.Achievements.increment(client, getString(R.string.achievement_double_awesome), wons.size()); //double_awesome
			if (pref.getBoolean(getString(R.string.achievement_solitaire_master), true))
				Games.Achievements.increment(client, getString(R.string.achievement_solitaire_master), wons.size()); //solitaire_master
			if (pref.getBoolean(getString(R.string.achievement_incredible_player), true))
				Games.Achievements.increment(client, getString(R.string.achievement_incredible_player), wons.size()); //incredible_player
			if (pref.getBoolean(getString(R.string.achievement_solitaire_god), true))
				Games.Achievements.increment(client, getString(R.string.achievement_solitaire_god), wons.size()); //solitaire_god
			if (pref.getBoolean(getString(R.string.achievement_that_is_ridiculous), true))
				Games.Achievements.increment(client, getString(R.string.achievement_that_is_ridiculous), wons.size()); //that_is_ridiculous
			if (pref.getBoolean(getString(R.string.achievement_you_must_be_cheating), true))
				Games.Achievements.increment(client, getString(R.string.achievement_you_must_be_cheating), wons.size()); //you_must_be_cheating
			if (zeroUndos>0) 
				if (pref.getBoolean(getString(R.string.achievement_how_did_you_do_that), true)) { //how_did_you_do_that
					Games.Achievements.increment(client, getString(R.string.achievement_no_mistakes), zeroUndos); //no_mistakes
					Games.Achievements.increment(client, getString(R.string.achievement_flawless_victory), zeroUndos); //flawless_victory
					Games.Achievements.increment(client, getString(R.string.achievement_perfect_score), zeroUndos); //perfect_score
					Games.Achievements.increment(client, getString(R.string.achievement_how_did_you_do_that), zeroUndos);
				}
			// The merged statistics are pushed to cloud state as well.
			saveToCloud();
		}
	}


	/**
	 * Picks the next deal. With a cached list it draws up to size() random indexes and takes the
	 * first whose id is not in alreadyPlayed; draws can repeat, so nextGame may keep id -2 even
	 * when an unplayed deal exists. Without a list it draws from the built-in resource the same
	 * way and saves a found deal as ng. Synchronized because background tasks change winnables.
	 */
	private synchronized void loadNextGame() {
 
		nextGame = new Winnable(-2, new byte[52]);
		if (winnables != null && winnables.size() > 0) {
			for (int i=0; i<winnables.size(); i++) {
				int k = random.nextInt(winnables.size());
				if (alreadyPlayed != null) {
					if (!alreadyPlayed.contains(winnables.get(k).id)) {
						nextGame = winnables.get(k);
						break;
					}
				} else {
					nextGame = winnables.get(k);
					break;
				}
			}
		} else {
			// Built-in deals are ';'-separated entries of comma fields: 52 card ids, then a 53rd
			// id. An entry without that id keeps id -1 and is not saved, so loadWinnableGameUnique
			// falls back to a shuffle.
			String [] games = getString(R.string.winnabls).split(";");
			for (int i=0; i<games.length; i++) {
				int k = random.nextInt(games.length);
				String [] ws = games[k].split(",");
				int id = -1;
				if (ws.length == 53)
					id = Integer.parseInt(ws[52]);
				if (alreadyPlayed != null) {
					if (alreadyPlayed.contains(id))
						continue;
				} 
				nextGame.cards = new byte[52];
				for (byte z=0; z<52; z++)
					nextGame.cards[z] = Byte.parseByte(ws[z]);
				nextGame.id = id;
				break;
			}
			if (nextGame.id > -1)
				Util.save(this, nextGame,"ng");
		}
	}

	/**
	 * Records a won winnable deal in alreadyPlayed, saved as ap, at once, then deletes it from the
	 * cached list on a background thread. Random deals, with ids below zero, are not recorded.
	 */
	private void removeFinishedGame() {
		if (currWinnableGame >= 0) {
			if (alreadyPlayed == null)
				alreadyPlayed = new ArrayList<Integer>();
			alreadyPlayed.add(currWinnableGame);
			Util.save(this, alreadyPlayed,"ap");

			AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {

				@Override
				protected Integer doInBackground(Integer... gameIds) {
					
					if (gameIds == null)
						return 0;
					
					int gameIdToDel = gameIds[0];
					
					if (gameIdToDel < 0)
						return 0;
					
					if (winnables == null)
						winnables = (List<Winnable>) Util.load(FullscreenActivity.this, WINNABLES);

					// The list is shared with loadNextGame and addStringToWinnables, which lock the
					// activity too.
					synchronized (FullscreenActivity.this) {
						if (winnables != null) {
							int toDel = -1;
							for (int i=0; i<winnables.size(); i++) {
								if (winnables.get(i).id == gameIdToDel) {
									toDel = i;
									break;
								}
							}
							
							if (toDel > -1) {
								winnables.remove(toDel);
								Util.save(FullscreenActivity.this, winnables, WINNABLES);
							}
						}
					}
					return 0;
				}};
				
				task.execute(currWinnableGame);
		}
	}

	/**
	 * Background fetch: loads the cached list, seeding it from the built-in resource when none is
	 * saved, and posts alreadyHave to the service only when fewer than 500 unplayed deals remain.
	 * Exceptions end the request quietly; any text already read still goes through
	 * addStringToWinnables.
	 */
	private void askForWinnables() {

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				String result = "";
				
				try {
					if (winnables == null)
						winnables = (List<Winnable>) Util.load(FullscreenActivity.this, WINNABLES);
					
					if (winnables == null) {

						winnables = new ArrayList<Winnable>();
						addStringToWinnables(getString(R.string.winnabls));
					}
					
					int quantity = -1;
					if (alreadyPlayed != null)
						quantity = winnables.size() - alreadyPlayed.size();
					else 
						quantity = winnables.size();
						
					if (quantity < 500) {
				        final HttpParams httpParameters = new BasicHttpParams();

				        // Only the socket read timeout is set, at 15 seconds.
				        HttpConnectionParams.setSoTimeout(httpParameters, 15000);

				        HttpClient httpclient = new DefaultHttpClient(httpParameters);
				        HttpPost httppost = new HttpPost(getString(R.string.top_scores_service_url));
				        
			            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			            nameValuePairs.add(new BasicNameValuePair("ah", ""+alreadyHave));
			            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

				        HttpResponse response = httpclient.execute(httppost);

							BufferedReader rd = new BufferedReader(new InputStreamReader(response
							                .getEntity().getContent()));
				
							String line = "";
							while ((line = rd.readLine()) != null) {
							    result += line;
							}
							rd.close();
					}
				} catch (Exception e) {}
				if (result != null && result.length() > 0)
					addStringToWinnables(result);

				return null;
			}
		};
		task.execute();
	}

	/**
	 * Parses ';'-separated deals and appends each new one; an entry must be longer than 146
	 * characters and split into exactly 53 comma fields, 52 card ids then the deal id. contains
	 * uses Winnable.equals. alreadyHave grows by the number of entries in data, not the number
	 * added, and only when at least one was added.
	 */
	private synchronized void addStringToWinnables(String data) {
		String [] games = data.split(";");
		final int winSizePrev = winnables.size();
		for (String game : games) {
			if (game.length() > 146) {
				String [] ws = game.split(",");
				if (ws.length == 53) {
					byte[] crd = new byte[52];
					for (byte i=0; i<52; i++)
						crd[i] = Byte.parseByte(ws[i]);
					Winnable win = new Winnable(Integer.parseInt(ws[52]), crd);
					if (!winnables.contains(win))
						winnables.add(win);
				}
			}
		}
		Util.save(this, winnables, WINNABLES);
		if (winnables.size() - winSizePrev > 0) {
			alreadyHave += games.length;
			edit.putInt("ah", alreadyHave).commit();
		}
	}


	/**
	 * Shows the victory dialog unless another dialog is already showing; leaderboard and
	 * achievement buttons appear only when signed in.
	 */
	private void showFinishedDialog() {

		if (dialog == null || !dialog.isShowing()) {
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.victory);
			builder.setMessage(getString(R.string.msg_won) + "" + getString(R.string.score_is) + " " + mSaveGame.gamesWon + "/" + mSaveGame.games);
			if (isSignedIn())
			builder.setPositiveButton(R.string.show_leaderboard, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					showLoeaderboard();
				}
			});
			if (isSignedIn())
			builder.setNeutralButton(R.string.show_achievements, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), TEN_THOUSAND);
				}
			});
			builder.setNegativeButton(R.string.new_game, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					loadWinnableGameUnique();
				}
			});
			dialog = builder.create();
			dialog.show();
		}
	}
	
	/**
	 * Moves v and every card after it in its column to column c, or, during undo, reverses the
	 * newest history entries.
	 */
	private void moveToCol(byte c, Card v) {
		
		byte cur = v.in_colomn;
		
		// Undo branch: v was found by undo, and c is its recorded source column.
		if (isFromHistory) {
		
			if (history.size()<1) {
				isFromHistory = false;
				showHideUndo();
			} else {
			
				final Move last = history.get(history.size()-1);
				// The card v goes back onto gets its saved face state, pup, turning back down a
				// card the original move exposed.
				if ((c > 1) && (col.get(c).size() > 0))
					turn(col.get(c).get(col.get(c).size()-1),last.pup);
				// A positive a means a stack moved: the last a+1 cards of the current column go
				// back, one history entry popped and one undo counted per card. With a=2 in a
				// column of 6, til is 3 and cards 3, 4 and 5 move; til stays 3 as each is removed.
				if (last.a>0) {
					int til = col.get(cur).size()-(last.a+1);

					while (cur > 1 && til < col.get(cur).size()) {
					
						moveViewToCol(c, col.get(cur).get(til), cur);
						
						if (history.size()<1) {
							isFromHistory = false;
							showHideUndo();
							return;
						} else {
							
							history.remove(history.size()-1);
							
							mSaveGame.countUndo++;
							showHideUndo();
						}
					}
				} else {
				moveViewToCol(c, v, cur);
					if (history.size()<1) {
						isFromHistory = false;
						showHideUndo();
						return;
					} else {
						
						history.remove(history.size()-1);
						
						mSaveGame.countUndo++;
						showHideUndo();
					}
				}
				fixColomnStep(cur);
				fixColomnStep(c);
				isFromHistory = false;
			}
		} else	{
			
			// Dropping a card back on its own tableau column is not a move.
			if ((c > 1) && cur == c) {
				goBack(v);
			}
			else				
				if (canMoveHere(v,c)) {

					// For a tableau source, one Move per card after v is pushed first with a 0,
					// then v's Move with a set to their count, so undo meets v's entry first and
					// knows how many to pop. v at index 2 of 5 pushes two follower entries and
					// a=2.
					boolean prevUp = true;
					byte a = 0;
					byte card_in_col = -1;
					if (cur > 1) {
						card_in_col = (byte) col.get(cur).indexOf(v);
						if (card_in_col-1 > -1)
							prevUp = col.get(cur).get(card_in_col-1).up;
						for (byte i = (byte) (card_in_col+1); i<col.get(cur).size(); i++) 
							history.add(new Move(col.get(cur).get(i).id,cur,true,(byte) 0, true));
						a = (byte) (col.get(cur).size()-(card_in_col+1));
					}
	
					history.add(new Move(v.id, cur, true, a, prevUp));
					showHideUndo();
			
					moveViewToCol(c, v, cur);
					// rep stays at v's old index: each moveViewToCol removes the card there, so
					// the next follower slides into it. With a stock or foundation source rep is
					// -1 and the loop is skipped.
					byte rep = card_in_col;
					while (cur > 1 && rep < col.get(cur).size()) {
	
						col.get(cur).get(rep).bringToFront();
						moveViewToCol(c, col.get(cur).get(rep), cur);
						
					}
					fixColomnStep(c);
					fixColomnStep(cur);
				} else {
					goBack(v);
				}
		}
	}

	/**
	 * Looks in column cur first, then in every other column; returns null if no card has that id.
	 */
	private Card getViewByCardId(int id, int cur) {
		
		for (Card v:col.get(cur))
			if (id == v.id) {
				return v;
			} 

		for (byte i=0; i<col.size(); i++)
			if (i != cur)
				for (Card v:col.get(i))
					if (id == v.id)
						return v;
		return null;
	}

	
	/**
	 * Respaces tableau column c only; face-down cards sit step_for_closed apart from the top, open
	 * cards share the space below. Board 720, Util.ch 179, 3 face-down and 2 face-up cards:
	 * (720-45)/2=337, capped at 179/3*2=118, so the open cards sit at 45 and 163.
	 */
	private void fixColomnStep(int c) {
	
		if (c >= 2) {
			byte closed = 0;
			byte rowIndex = 0;
			while (rowIndex < col.get(c).size() && !col.get(c).get(rowIndex).up) {
				final Card v = col.get(c).get(rowIndex);
				if (v.y != (step_for_closed*(rowIndex))) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
					layoutParams.topMargin = (step_for_closed*(rowIndex));
					v.setLayoutParams(layoutParams);
					v.y = layoutParams.topMargin;
				}
				closed++;
				rowIndex++;
			}
			// More than 11 open cards use boardHeight divided by their count, placed from 0 rather
			// than after the face-down cards, and skip the bringToFront pass of the other branch.
			if (col.get(c).size()-closed > 11) {
			
				final int thisColStep = ((boardHeight)/(col.get(c).size()-closed));
				int realStep = thisColStep > (Util.ch/3*2)?(Util.ch/3*2):thisColStep;	
				rowIndex = closed;
				while (rowIndex < col.get(c).size()) {
					final Card v = col.get(c).get(rowIndex);
					if (v.y != (realStep*(rowIndex-closed))) {
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
						layoutParams.topMargin = (realStep*(rowIndex-closed));
						v.setLayoutParams(layoutParams);
						v.y = layoutParams.topMargin;
					}
					rowIndex++;
				}
				
			} else {
			
				// cardCount is at least 1, so a column holding only face-down cards does not
				// divide by zero.
				final int cardCount =(col.get(c).size()-closed >= 1)?col.get(c).size()-closed:1;
				final int thisColStep = ((boardHeight - step_for_closed*closed)/cardCount);
				final int realStep = thisColStep > (Util.ch/3*2)?(Util.ch/3*2):thisColStep;
				rowIndex = closed;
				while (rowIndex < col.get(c).size()) {
					final Card v = col.get(c).get(rowIndex);
					v.bringToFront();
					if (v.y != (step_for_closed*closed+(rowIndex-closed)*realStep)) {
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
						layoutParams.topMargin = (step_for_closed*closed+(rowIndex-closed)*realStep);
						v.setLayoutParams(layoutParams);
						v.y = layoutParams.topMargin;
					}
					rowIndex++;
				}
			}
		}
	}
	
	/**
	 * Returns the column whose left edge is at or before x. Any x past columnX[8] maps to 8.
	 */
	private byte findColomn(int x) {
		// With columnX 0, 142, 284 and so on, x 300 returns 2; an x below 0 also falls through to
		// 8.
		for (byte i=0; i<columnX.length-1; i++)
			if (columnX[i] <= x && columnX[i+1] > x)
				return i;
		return 8;
	}

	/**
	 * Sizes and places the empty slot views, the undo and info views, and wires their clicks; it
	 * needs columnX, finish, margin and the Util sizes from areCalcDone.
	 */
	private void init() {

		final View f0 = findViewById(R.id.f0);
		final View f1 = findViewById(R.id.f1);
		final View f2 = findViewById(R.id.f2);
		final View f3 = findViewById(R.id.f3);
		
		final View st= findViewById(R.id.stack);
		final View c2 = findViewById(R.id.col2);
		final View c3 = findViewById(R.id.col3);
		final View c4 = findViewById(R.id.col4);
		final View c5 = findViewById(R.id.col5);
		final View c6 = findViewById(R.id.col6);
		final View c7 = findViewById(R.id.col7);
		final View c8 = findViewById(R.id.col8);
		
		setSizeAndPos(f0,0,finish[0]);
		setSizeAndPos(f1,0,finish[1]);
		setSizeAndPos(f2,0,finish[2]);
		setSizeAndPos(f3,0,finish[3]);
		// The stock slot sits in column 1 at finish[2], where face-down stock cards are placed.
		setSizeAndPos(st,Util.cw+margin,finish[2]);

		st.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Tapping the stock slot turns every stock card face down again, each recorded by
				// flipDown. The newest entry's a then gets the stock size, which undo reads to
				// flip them all back in one step.
				if (col != null) {
					for (Card v:col.get(1)) {
						flipDown(v);
					}
				
					if (history != null && history.size()>0) {
						history.get(history.size()-1).a = (byte) col.get(1).size();
					}
				}
			}
		});

		setSizeAndPos(c2,columnX[2],0);
		setSizeAndPos(c3,columnX[3],0);
		setSizeAndPos(c4,columnX[4],0);
		setSizeAndPos(c5,columnX[5],0);
		setSizeAndPos(c6,columnX[6],0);
		setSizeAndPos(c7,columnX[7],0);
		setSizeAndPos(c8,columnX[8],0);
		undo = findViewById(R.id.undo);
		RelativeLayout.LayoutParams lp2 =new RelativeLayout.LayoutParams(Util.cw+margin*2, Util.ch);        
		lp2.setMargins(Util.cw, finish[3], 0, 0);
		undo.setLayoutParams(lp2);
		undo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The undo confirmation appears until its checkbox is ticked; both buttons store
				// the preference, and Yes also undoes one action.
				if (pref.getBoolean(POPUP_UNDO, true)) {
					builder = new AlertDialog.Builder(FullscreenActivity.this);
					builder.setCancelable(true);
					builder.setMessage(R.string.msg_undo);
					final CheckBox cb = new CheckBox(FullscreenActivity.this);
					cb.setText(R.string.do_not_show_again);
					builder.setView(cb);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (history != null && history.size()>0)
								undo();
							
							edit.putBoolean(POPUP_UNDO, !cb.isChecked()).commit();
						}
					});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
							edit.putBoolean(POPUP_UNDO, !cb.isChecked()).commit();
						}
					});
					dialog = builder.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				} else {
					
					if (history != null && history.size()>0)
						undo();
				}
			}
		});
		
		info = (TextView) findViewById(R.id.info);
		RelativeLayout.LayoutParams lp =new RelativeLayout.LayoutParams(Util.cw+margin*2, RelativeLayout.LayoutParams.WRAP_CONTENT);        
		lp.setMargins(Util.cw, 0, 0, 0);
		info.setLayoutParams(lp);
		info.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				builder = new AlertDialog.Builder(FullscreenActivity.this);
				builder.setCancelable(true);
				builder.setMessage(getString(R.string.score_is) + " " + mSaveGame.gamesWon + "/" + mSaveGame.games);
				if (isSignedIn())
				builder.setPositiveButton(R.string.show_leaderboard, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showLoeaderboard();
					}
				});
				if (isSignedIn())
				builder.setNeutralButton(R.string.show_achievements, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), TEN_THOUSAND);
					}
				});
				dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});
		updateResult();
	}
	

	private void showLoeaderboard() {
		
		final String [] items = getResources().getStringArray(R.array.leaderboards);
		AlertDialog.Builder listBuilder = new AlertDialog.Builder(FullscreenActivity.this);
		listBuilder.setTitle(R.string.select_leaderboard);
		listBuilder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Index 0 and any unknown index open the victories board; indexes 1 to 4 map to
				// the other four.
				switch (item) {
				case 1:
					startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), 
							getString(R.string.leaderboard_win_ratio)), TEN_THOUSAND);
					
					break;
				case 2:
					startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), 
							getString(R.string.leaderboard_least_undos)), TEN_THOUSAND);
					
					break;
				case 3:
					startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), 
							getString(R.string.leaderboard_fastest_winner_won_games__total_time)), TEN_THOUSAND);
					
					break;
				case 4:
					startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), 
							getString(R.string.leaderboard_fastest_win)), TEN_THOUSAND);
					
					break;
				default:
					startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), 
							getString(R.string.leaderboard_victories)), TEN_THOUSAND);
					
					break;
				}
			}
		});
		dialog = listBuilder.create();
		dialog.show();
	}
	
	private void setSizeAndPos(View v, int marL, int marT) {
		RelativeLayout.LayoutParams lp =new RelativeLayout.LayoutParams(Util.cw, Util.ch);        
		lp.setMargins(marL, marT, 0, 0);
		v.setLayoutParams(lp);
	}

	private void updateResult() {
		if (info!=null) {
			info.setText(mSaveGame.gamesWon+"/"+mSaveGame.games);
		}
	}

	/**
	 * Reverses the newest entry. A stock-turn entry whose card is still in column 1 turns it the
	 * other way: last.up set means a flipDown was recorded, so flipUp runs. A stock reset, with a
	 * above 0, flips every stock card up and pops one entry per card. Other entries are replayed
	 * by moveToCol with isFromHistory set.
	 */
	private void undo() {
		
		isFromHistory = true;
		final Move last = history.get(history.size()-1);
		final Card v = getViewByCardId(last.id, last.c);
		if (last.c == 1 && v.in_colomn == 1) {
		
			if (last.a > 0 && col.get(1).size()>0) {
				
				byte i = (byte) (col.get(1).size()-1);
				while (i>=0) {
					flipUp(col.get(1).get(i));

					history.remove(history.size()-1);
					
					mSaveGame.countUndo++;
					i--;
				}
				showHideUndo();
				isFromHistory = false;
				return;
			} else {
				if (last.up)
					flipUp(v);
				else
					flipDown(v);
			}

			history.remove(history.size()-1);
			
			mSaveGame.countUndo++;
			showHideUndo();
			isFromHistory = false;
		} else
			moveToCol(last.c,v);
	}

	/**
	 * Undoes until history is empty, returning to the deal; each step adds to countUndo.
	 */
	private void reset() {
		while (history != null && history.size()>0) {
			undo();
		}
	}
	
	private void showHideUndo() {
		if (history.size()>0) {
			if (undo != null && (undo.getVisibility() != View.VISIBLE))
				undo.setVisibility(View.VISIBLE);
		} else {
			if (undo != null && (undo.getVisibility() != View.GONE))
				undo.setVisibility(View.GONE);
		}
	}
	

	/**
	 * Turns a face-down stock card up at finish[1] and records it unless undo is replaying.
	 */
	private void flipUp(Card v) {
		if (v != null) {
			if (!v.up) {
				RelativeLayout.LayoutParams lp =(RelativeLayout.LayoutParams) v.getLayoutParams();        
				lp.setMargins(Util.cw+margin, finish[1], 0, 0);
				v.y = finish[1];
				v.setLayoutParams(lp);
				turn(v, true);
				v.bringToFront();
				if (!isFromHistory) {
					history.add(new Move(v.id, (byte) 1, false,(byte) 0, true));
					showHideUndo();
				}
			}
		}
	}

	
	/**
	 * Turns a face-up card down at the face-down stock position finish[2]; the stock slot's click
	 * uses it.
	 */
	private void flipDown(Card v) {
		if (v != null) {
			if (v.up) {
				RelativeLayout.LayoutParams lp =(RelativeLayout.LayoutParams) v.getLayoutParams();        
				lp.setMargins(Util.cw+margin, finish[2], 0, 0);
				v.y = finish[2];
				v.setLayoutParams(lp);
				turn(v, false);
				v.bringToFront();
				if (!isFromHistory) {
					history.add(new Move(v.id, (byte) 1, true,(byte) 0, true));
					showHideUndo();
				}
			}
		}
	}

	private void initCol() {

		col = new ArrayList<List<Card>>();
		col.add(new ArrayList<Card>());
		col.add(new ArrayList<Card>());
		col.add(new ArrayList<Card>());
		col.add(new ArrayList<Card>());
		col.add(new ArrayList<Card>());
		col.add(new ArrayList<Card>());
		col.add(new ArrayList<Card>());
		col.add(new ArrayList<Card>());
		col.add(new ArrayList<Card>());
	}

	/**
	 * Shuffles by drawing without replacement: position i takes a random remaining id.
	 * ordered.remove(d) removes by index because byte widens to int in preference to boxing.
	 * currWinnableGame -1 marks the deal as random.
	 */
	private void generateRandomGame() {
		
		currWinnableGame = -1;
		edit.putInt("currWinnableGame", currWinnableGame).commit();
		List<Byte> ordered = new ArrayList<Byte>(cards.length);
		byte i;
		for (i=0; i<cards.length; i++) 
			ordered.add(i);
		byte d;
		for (i=0; i<cards.length; i++) {
			d = (byte) random.nextInt(ordered.size());
			cards[i] = ordered.get(d);
			ordered.remove(d);
		}
	}

	/**
	 * Deals cards: tableau column j, 2 to 8, gets j-1 cards, 28 in all, with only the last face
	 * up; the other 24 go face down to the stock at finish[2]. Then history is cleared, the game
	 * is counted, elapsed time is added and statistics are saved.
	 */
	private void startNewGame() {
		
		Util.save(this, cards, "bc");
		needReset = false;
		initCol();
		int[] c;
		byte dealt = 0;
		for (byte j=2; j<COLUMNS; j++){
			for (byte  i=0; (i<7) && (i<=j-2); i++) {
				// A row is id, top, column and up flag, the same layout onPause saves and restore
				// reads; flag 2 means face up. With step_for_closed 15, column 4 gets tops 0, 15
				// and 30, the third face up.
				c = new int[] {cards[dealt],step_for_closed*i,j,(i==j-2)?2:0};
				addCard(c);
				dealt++;
			}
		}

		for (byte i=dealt; i<cards.length; i++) {
			c = new int[] {cards[i],finish[2],1,0};
			addCard(c);
		}
		bringToFront();
		history = new ArrayList<Move>();
		showHideUndo();
		
		Log.d("temp", "startNewGame before ++ "+mSaveGame.games);
		
		// Games are counted at deal time, so an abandoned game still counts as played.
		mSaveGame.games++;
		updateResult();
		
		final int currGameTime = (int) ((System.currentTimeMillis()-thisGameStarted)/MILLIS_PER_SECOND);
		mSaveGame.time += currGameTime;
		thisGameStarted = System.currentTimeMillis();
	
		Log.d("temp", "startNewGame "+mSaveGame.games);

		saveLocal();

		if (isSignedIn()) {
			if (pref.getBoolean(getString(R.string.achievement_nice_game), true))
				Games.Achievements.increment(getApiClient(), getString(R.string.achievement_nice_game), 1); //nice_game
			if (pref.getBoolean(getString(R.string.achievement_fan), true))
				Games.Achievements.increment(getApiClient(), getString(R.string.achievement_fan), 1); //fan
			if (pref.getBoolean(getString(R.string.achievement_i_love_this_game), true))
				Games.Achievements.increment(getApiClient(), getString(R.string.achievement_i_love_this_game), 1); //i_love_this_game
			// Ratios are resubmitted with the increased games count.
			Games.Leaderboards.submitScore(getApiClient(),
					getString(R.string.leaderboard_win_ratio), (mSaveGame.gamesWon*TEN_THOUSAND/mSaveGame.games));
			Games.Leaderboards.submitScore(getApiClient(),
					getString(R.string.leaderboard_least_undos), (mSaveGame.countUndo*TEN_THOUSAND/mSaveGame.games));
		
			saveToCloud();
		}
	
		addAd();
	}

	private void bringToFront() {
		for (byte i = 0; i<col.size(); i++)
			for (byte  k=0; k<col.get(i).size(); k++)
				col.get(i).get(k).bringToFront();
	}

	/**
	 * Binds the card view for id c[0] through Util.ids and places it from a saved or dealt row;
	 * turn then sets its face and listeners.
	 */
	private void addCard(int[] c) {

		final Card v = (Card) findViewById(Util.ids[c[0]]);
		v.id = c[0];
		RelativeLayout.LayoutParams lp =new RelativeLayout.LayoutParams(Util.cw, Util.ch);        
		v.y = c[1];
		lp.setMargins(columnX[c[2]], v.y, 0, 0);
		v.in_colomn = (byte) c[2];
		col.get(c[2]).add(v);
		v.setLayoutParams(lp);
		turn(v, (c[3] > 0));
	}

	/**
	 * A face-down card in column 0 or 1 flips up on click and cannot be dragged; face-up cards get
	 * the drag listener and face-down tableau cards get none.
	 */
	private void turn(Card v, boolean up) {				
	
		v.up = up;
		v.setBackgroundResource(up?R.drawable.front:back);
		if ((v.in_colomn<2) && !v.up) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					flipUp((Card) v);
				}
			});
			v.setOnTouchListener(null);
		} else {
			v.setOnClickListener(null);
			v.setOnTouchListener(v.up?touchListener:null);
		}
	}

	/**
	 * Returns true at once if every layout value is already set. Otherwise it loads saved state
	 * and, for a landscape board, derives the layout: width 1280 and height 720 give max 28,
	 * Util.cw 140, margin (1280-1260)/8=2, columns 142 apart, Util.ch 179 and step 55. Otherwise
	 * it reschedules tryToInit in 200 ms and returns false.
	 */
	private boolean areCalcDone() {

		if (boardWidth > 0
				&& boardHeight > 0
				&& Util.cw > 0
				&& Util.ch > 0
				&& margin >= 0
				&& 0f < tileSpacing
				&& boardWidth > boardHeight
				&& step_for_closed > 0
				&& 0f < density
				&& 0f < tileSpacing
				)
		return true;

		random = new Random();
		step_for_closed = (int) (boardHeight/48f);
		needReset = pref.getBoolean(resetKey, true);
		
		Object ob = Util.load(FullscreenActivity.this, "bc");
		if (ob == null)
			cards = new byte[52];
		else 
			cards = (byte[]) ob;
		
		history = (List<Move>) Util.load(FullscreenActivity.this, "h");
		if (history == null)
			history = new ArrayList<Move>();
		back = pref.getInt("back", R.drawable.back);
		currWinnableGame = pref.getInt("currWinnableGame", -1);
		alreadyHave = pref.getInt("ah", 0);
		alreadyPlayed = (List<Integer>) Util.load(FullscreenActivity.this, "ap");
		if (boardWidth > boardHeight) {
			// max is a width unit: Util.cw is five units, so nine card widths use 45 units and the
			// remainder is split over eight gaps.
			byte max = (byte) Math.floor(boardWidth/45d);
			log(""+boardWidth+"   COLUMNS *5d "+45d +"   max "+max);
			margin = (byte) Math.floor(((boardWidth) - max*COLUMNS*5)/8d);
			
			Util.cw = max*5; 
			Util.ch = (boardHeight-3)/4;
			Util.initBitmaps(this);
	
			step = (int) ((boardHeight)/13);
			tileSpacing = (boardHeight/density/11f);
			
			columnX = new int[COLUMNS];
			for (byte i=0; i<COLUMNS; i++) 
				columnX[i] = margin*i+Util.cw*i;
			
			finish = new int[4];
			
			history = new ArrayList<Move>();
	
			for (byte i=0; i<4; i++) 
	
				finish[i] = i+Util.ch*i;
	

				
			Util.deleteFile(this, "winnables");
			return true;
		}
		
		handler.removeCallbacks(tryToInit);
		handler.postDelayed(tryToInit, 200);
		
		return false;
	}
	
	private void addAd() {
		
		adView = (AdView)findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());
	}
	@Override 
	protected void onDestroy(){
	   if (adView != null)
		   adView.destroy();
	   super.onDestroy();
	}
	
	/**
	 * Snapshots every card as id, y, column and up flag into ac, plus history, needReset and
	 * countUndo. tgm holds the game's elapsed ms; its seconds are added to mSaveGame.time before
	 * saving.
	 */
	@Override
	protected void onPause() {
		if (portrait) 
			super.onPause();
		else {
			if (adView != null)
				adView.pause();

			if (col != null && edit != null) {
			
				final int[][] ac = new int[52][4];
	
				byte howm = 0;
				for (byte i = 0; i<col.size(); i++)
					for (byte  k=0; k<col.get(i).size(); k++) {
						final Card v =col.get(i).get(k);
						
						final int[] line = new int[4];
						line[0] = v.id;
						line[1] = v.y;
						line[2] = v.in_colomn;
						line[3] = v.up?2:0;
						ac[howm] = line;
						howm++;
					}
				Util.save(FullscreenActivity.this, ac, "ac");
				
				Util.save(FullscreenActivity.this, history, "h");
				edit.putBoolean(resetKey, needReset);
				edit.putInt("cu", mSaveGame.countUndo);
				edit.putLong("tgm", System.currentTimeMillis()-thisGameStarted);
				edit.commit();

				Log.d("temp", "onPause "+mSaveGame.games);

				// The stored stats hold the game's time so far. onResume takes it back off, since
				// the game goes on and is counted whole when it ends.
				final int currGameTime = (int) (pref.getLong("tgm", 0)/MILLIS_PER_SECOND);
				mSaveGame.time += currGameTime;
				saveLocal();
			}
			if (dialog != null)
				dialog.dismiss();
			
			super.onPause();
		}
	}
	
	@Override
	protected void onResume() {

		super.onResume();
		if (!portrait) {
			if (adView != null)
				adView.resume();
			// A null pref or col means setup never completed; the activity restarts, but finishes
			// instead if it already restarted for this less than 9999 ms ago, so it cannot loop.
			if (pref != null & col != null) {
				final boolean updated = pref.getBoolean("ScoreUpdated", false);

				// A board with all 52 cards in the foundation brings back the victory dialog while
				// ScoreUpdated is false.
				if (!updated) 
					if (col.get(0).size() == 52) 
						showFinishedDialog();
			} else {
				long lastTime = PreferenceManager.getDefaultSharedPreferences(this).getLong("last_error_time", 0);
				if (System.currentTimeMillis()-lastTime < 9999)
					finish();
				else {
					edit.putLong("last_error_time", System.currentTimeMillis()).commit();
					restartApp();
				}
			}
			
			// Shifts the start time back by the saved elapsed time so the game duration survives
			// pause and resume, and takes off the stats what onPause added for it.
			mSaveGame.time -= pref.getLong("tgm", 0)/MILLIS_PER_SECOND;
			thisGameStarted = System.currentTimeMillis() - pref.getLong("tgm", 0);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The menu is suppressed while the settings panel is showing.
		if (set != null && set.getVisibility() == View.VISIBLE)
			return false;
		
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		if (set != null && set.getVisibility() == View.VISIBLE)
			return false;
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.new_game:

			// A new deal abandons the current one, which stays counted as played.
			loadWinnableGameUnique();
			if (isSignedIn())
				if (pref.getBoolean(getString(R.string.achievement_give_up), true))
					Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_give_up)); //give_up
	            return true;
	    case R.id.restart:
	        restartGame();
	        return true;
	    case R.id.settings:
	    	// The settings panel is inflated from its stub on first use and reused afterwards; its
	    	// checkbox shows the inverse of POPUP_UNDO.
	    	if (set == null) {
	    		set = ((ViewStub) findViewById(R.id.stubSettings)).inflate();
	    		
	    	}
			final CheckBox cb = (CheckBox) findViewById(R.id.cbPop);
			cb.setChecked(!pref.getBoolean(POPUP_UNDO, true));
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					edit.putBoolean(POPUP_UNDO, !cb.isChecked()).commit();
				}
			});
			findViewById(R.id.txt_my_apps).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
	                Intent intent = new Intent(Intent.ACTION_VIEW);
	                intent.setData(Uri.parse("market://search?q=example.developer"));
	                startActivity(intent);
				}
			});
			set.setVisibility(View.VISIBLE);
			set.bringToFront();
	        return true;
	    case R.id.action_share:
	    	share();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	/**
	 * Deals the next unplayed winnable game and stores its id, or deals a shuffle and tells the
	 * player none are left.
	 */
	private void loadWinnableGameUnique() {

		loadNextGame();
		if (nextGame.id > -1) {
			currWinnableGame = nextGame.id;
			edit.putInt("currWinnableGame", currWinnableGame).commit();
			cards = nextGame.cards;
			startNewGame();
			
		} else {
			generateRandomGame();
			startNewGame();
			Toast.makeText(this, R.string.no_more_winnables_msg, Toast.LENGTH_LONG).show();
		}
	}

	private void restartGame() {
		AlertDialog.Builder builder = new AlertDialog.Builder(FullscreenActivity.this);
		builder.setTitle(R.string.reset_msg);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				reset();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
			}
		});
		dialog = builder.create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Resets the layout to the card's column x and stored y, animates it from the drop point with
	 * an overshoot, then raises the cards after it so the column keeps its stacking.
	 */
	private void goBack(Card v) {

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
        layoutParams.leftMargin = columnX[v.in_colomn];
    	layoutParams.topMargin = v.y;
    	v.requestLayout();
    	TranslateAnimation animation =  new TranslateAnimation( 0, -(columnX[v.in_colomn]-v.getLeft())
															   ,0, 0 
															   ,0,-(v.y-v.getTop())
															   ,0, 0);
		animation.setDuration(300);
		animation.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.overshoot_interpolator));
		v.startAnimation(animation);
		bringToFront(v, v.in_colomn);
	}

	/**
	 * Raises the cards after v in a tableau column so they stay above v once v has been raised.
	 */
	private void bringToFront(View v, byte cur) {
		if (cur >= 2)
			for (byte i = (byte) (col.get(cur).indexOf(v)+1); i<col.get(cur).size(); i++)
				col.get(cur).get(i).bringToFront();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back closes the settings panel if open, otherwise asks before finishing; the event is
		// consumed either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (set != null && set.getVisibility() == View.VISIBLE)
				set.setVisibility(View.GONE);
			else {
				builder = new AlertDialog.Builder(FullscreenActivity.this);
				builder.setTitle(R.string.exit_msg);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						
					}
				});
				dialog = builder.create();
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		} else
			return super.onKeyDown(keyCode, event);
		return true;
	}
	
	/**
	 * Starts auto-finish when the stock is empty and every tableau card is face up. Cards go in
	 * ascending id order, so the id-4 card canMoveHere needs in the foundation has been handled
	 * first.
	 */
	private void autoFinishCheck() {
		if (col.get(1).size()<=0) {
			boolean allOpen = true;
			
			for (byte i=2; i<col.size(); i++) 
				for (byte k=0; k<col.get(i).size(); k++) 
					if (!col.get(i).get(k).up) {
						allOpen = false;
						break;
					}
			
			if (allOpen) {
				allLeft = new Card[52];
				
				for (byte i=2; i<col.size(); i++) 
					for (byte k=0; k<col.get(i).size(); k++) {
						final Card v = col.get(i).get(k);
						allLeft[v.id] = v;
					}
				isFromAutoCheck = true;
				for (byte i=0; i<52; i++) {
					if (allLeft[i] != null) {
						currView = i;
						break;
					}
				}
				autoMove(allLeft[currView],true);
				allLeft[currView] = null;
			} else
				isFromAutoCheck = false;
		}
	}
	
	/**
	 * Takes a settings view whose tag indexes backIds; an unchanged back is not repainted, and the
	 * panel closes either way.
	 */
	public void setBack(View v) {
		if (v != null) {
			if (v.getTag() != null) {
				final int b = Integer.parseInt(v.getTag().toString());
				if (back != backIds[b]) {
					back = backIds[b];
					updateBack();
				}
				if (set != null)
					set.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Shares a screenshot only when external storage is mounted and the image was written;
	 * otherwise nothing happens.
	 */
	private void share() { 
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET); 
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			
			
			Uri uri = screenshot();
			if (uri != null) {
				intent.setType("image/png");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(intent);
			}

		}
	}

	/**
	 * Captures area with the ad hidden, stamps the share view's image into its bottom-right corner
	 * and writes it out; the ad is shown again even if capture fails, and null is returned then.
	 */
	private Uri screenshot() {
		
		Uri uri = null;
		View v = area;
		try {
			if (adView != null)
				adView.setVisibility(View.GONE);
			
			v.setDrawingCacheEnabled(true);
			Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
			v.setDrawingCacheEnabled(false);
			
			share.setDrawingCacheEnabled(true);
			Bitmap b_share = Bitmap.createBitmap(share.getDrawingCache());
			share.setDrawingCacheEnabled(false);
			
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(b_share, bitmap.getWidth()-b_share.getWidth(), bitmap.getHeight()-b_share.getHeight(), null);
			
			uri = saveBitmap(bitmap);

		} catch (Exception e) {
		} finally {
			if (adView != null)
				adView.setVisibility(View.VISIBLE);
		}
		return uri;
	}

	/**
	 * Writes the PNG under a fixed name in the media folder of external storage, replacing any
	 * earlier one, and returns a file Uri, or null on failure.
	 */
	private Uri saveBitmap(Bitmap bitmap) {
		Uri result = null; 
		try {
	        File imageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/media/");
	        if(!imageFile.exists())
	        	imageFile.mkdirs();
	        imageFile = new File(imageFile, "Solitaire.png");
	        try (OutputStream fout = new FileOutputStream(imageFile)) {
	        	bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
	        	fout.flush();
	        }
	        result = Uri.fromFile(imageFile);
		} catch (Exception e) {}
        return result;
	}

	/**
	 * recreate is used from API 11; earlier levels finish and restart with the same intent.
	 */
	@SuppressLint("NewApi")
	private void restartApp() {
		try {
			if (Util.SDK_INT >= 11) 
				recreate();
			else {
				final Intent intent = getIntent();
				finish(); 
				startActivity(intent);
			}
		} catch (Exception e) {
			finish();
		}
	}
	
	/**
	 * Uploads the won random deal. Unacknowledged deals accumulate in the winnable preference
	 * joined by ';' and are all resent each time; a reply of exactly 1 clears them. Only a
	 * 145-character string is sent.
	 */
	private void sendWonGame() {
		String game = Util.toCommaSep(cards);
		if (game.length()==145) {
			AsyncTask<String, Object, String> task = new AsyncTask<String, Object, String>() {

				@Override
				protected String doInBackground(String... arg0) {
					String result = "";
					try {
				
				        final HttpParams httpParameters = new BasicHttpParams();
	
				        HttpConnectionParams.setSoTimeout(httpParameters, 15000);
	
				        HttpClient httpclient = new DefaultHttpClient(httpParameters);
				        HttpPost httppost = new HttpPost(getString(R.string.top_scores_service_url));
			            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			            saved_winnable = pref.getString("winnable", "");
			            // A saved value longer than 144 characters holds at least one deal, so the
			            // new one is appended; otherwise the new one replaces it.
			            if (saved_winnable.length()>144) 
			            	saved_winnable += ";"+game;
			            else 
			            	saved_winnable = game;
			            edit.putString("winnable", saved_winnable).commit();
			            nameValuePairs.add(new BasicNameValuePair("winnable", saved_winnable));
			            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
	
				        HttpResponse response = httpclient.execute(httppost);
				        
							BufferedReader rd = new BufferedReader(new InputStreamReader(response
							                .getEntity().getContent()));
				
							String line = "";
							result = "";
							while ((line = rd.readLine()) != null) {
							    result += line;
							}
							rd.close();
					} catch (Exception e) {
						result = null;
					}
					
					return result;
				}
				
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if (result != null && result.equals("1"))
						edit.putString("winnable", "").commit();
				}
			};
			task.execute();
		}
	}
	
	public void menu(View v) {
		openOptionsMenu();
	}
	
	public void showHelp(View v) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW)
			.setData(Uri.parse("http://help.example/solitaire.html")));
		} catch (Exception e) {}
	}


	@Override
	public void onSignInFailed() {
		showSignIn(true);
	}
	
	private void loadLocal() {
		mSaveGame = new SaveGame(Files.de(pref.getString("e", "")));
	}

	private void saveLocal() {
		edit.putString("e", Files.en(mSaveGame.toString())).commit();
	}

	SaveGame mSaveGame;

	/**
	 * Pushes mSaveGame when signed in; a result without a loaded state is treated as a conflict
	 * and merged through processStateConflict.
	 */
	void saveToCloud() {

		if (isSignedIn()) {
			PendingResult<AppStateManager.StateResult> r = AppStateManager.updateImmediate(getApiClient(), STATE_KEY, mSaveGame.toBytes());
			
			Log.d("temp", "mSaveGame "+mSaveGame);
			
			r.setResultCallback(new ResultCallback<AppStateManager.StateResult>() {

				@Override
				public void onResult(AppStateManager.StateResult result) {
					
					// Another device saved since this one did: the two are merged as on loading.
					if (result.getLoadedResult() == null)
						processStateConflict(result.getConflictResult());
					else
						Log.d("temp", "updateImmediate onResult "+new String(result.getLoadedResult().getLocalData()));

				}
			});
		}
	}

	boolean mAlreadyLoadedState = false;

	/**
	 * Shows the loading dialog, if onStart created one, and requests the saved state;
	 * mResultCallback handles the answer.
	 */
	void loadFromCloud() {

		if (mLoadingDialog != null)
			mLoadingDialog.show();


			AppStateManager.load(getApiClient(), STATE_KEY).setResultCallback(mResultCallback);
	}
	/**
	 * Handles load and resolve answers alike: a loaded state is merged, a conflict is resolved,
	 * and the score text is refreshed.
	 */
	ResultCallback<AppStateManager.StateResult> mResultCallback = new ResultCallback<AppStateManager.StateResult>() {
		@Override
		public void onResult(AppStateManager.StateResult result) {
			if (mLoadingDialog != null)
				mLoadingDialog.dismiss();

			Log.d("temp", " mResultCallback result "+result);

			
			if (result == null) {
				return;
			}
			AppStateManager.StateConflictResult conflictResult = result.getConflictResult();
			AppStateManager.StateLoadedResult loadedResult = result.getLoadedResult();
			if (loadedResult != null) {
				processStateLoaded(loadedResult);
			} else if (conflictResult != null) {
				processStateConflict(conflictResult);
			}
			updateResult();
		}
	};

	/**
	 * Merges local and server statistics with unionWith and resolves at the version the service
	 * gives; the answer returns through mResultCallback, so a further conflict is handled the same
	 * way.
	 */
	private void processStateConflict(AppStateManager.StateConflictResult result) {
		
		byte[] serverData = result.getServerData();
		byte[] localData = result.getLocalData();

		final SaveGame localGame = new SaveGame(localData);
		final SaveGame serverGame = new SaveGame(serverData);
		SaveGame resolvedGame = localGame.unionWith(serverGame);
		
		AppStateManager.resolve(getApiClient(), result.getStateKey(),
		result.getResolvedVersion(), resolvedGame.toBytes())
		.setResultCallback(mResultCallback);
	}
	/**
	 * STATUS_OK merges the cloud record into mSaveGame; OK or a missing key marks the state loaded
	 * so later sign-ins skip reloading; a reconnect status reconnects the client.
	 */
	private void processStateLoaded(AppStateManager.StateLoadedResult result) {
		switch (result.getStatus().getStatusCode()) {
		case AppStateStatusCodes.STATUS_OK:

		if (result.getLocalData() != null) {
			Log.d("temp", "processStateLoaded "+new String(result.getLocalData()));
			mSaveGame = mSaveGame.unionWith(new SaveGame(result.getLocalData()));
			mAlreadyLoadedState = true;
		}
		break;
		case AppStateStatusCodes.STATUS_STATE_KEY_NOT_FOUND:

		mAlreadyLoadedState = true;
		break;
		case AppStateStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED:

		reconnectClient();
		break;
		default:
		break;
		}
	}
	
	ProgressDialog mLoadingDialog = null;

	/**
	 * Measures the display and takes the longer side as board width either way; portrait is
	 * recorded for onCreate, onPause and onResume, and true is returned only for landscape.
	 */
	@Override
	protected boolean isLandscape() {
		DisplayMetrics dm = new DisplayMetrics();
		
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		portrait = dm.widthPixels < dm.heightPixels;
		if (portrait) {
			boardWidth = dm.heightPixels;
			boardHeight = dm.widthPixels;
		} else {
			boardWidth = dm.widthPixels;
			boardHeight = dm.heightPixels;
		}
		density = dm.density;

		return !portrait;
	}


	/**
	 * Switches to the sign-out button and loads cloud state once per activity instance.
	 */
	@Override
	public void onSignInSucceeded() {

		Log.d("temp", "Sign-in successful! Loading game state from cloud.");
		showSignIn(false);
		if (!mAlreadyLoadedState) {
			loadFromCloud();
		}
	}
	
	@Override 
	protected void onStart(){
	   // The loading dialog exists only between onStart and onStop; loadFromCloud and
	   // mResultCallback check it for null.
	   mLoadingDialog = new ProgressDialog(this);
	   mLoadingDialog.setMessage(getString(R.string.loading_from_cloud));
	   super.onStart();
	}

	@Override 
	protected void onStop(){
	   if (mLoadingDialog != null) {
	      mLoadingDialog.dismiss();
	      mLoadingDialog = null;
	   }
	   super.onStop();
	}
	
	@Override
	public void openOptionsMenu() {

		Configuration config = this.getResources().getConfiguration();

		// On screens whose size class is above LARGE, the configuration reports LARGE while the
		// menu opens, then the real value is put back.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {

			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	
}
