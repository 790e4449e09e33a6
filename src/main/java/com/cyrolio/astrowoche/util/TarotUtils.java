/*
 * Lazily builds a static cache of tarot cards from the tarot_cards string array. Each line is
 * split on semicolons into six text fields, plus a drawable id found by a name derived from the
 * card name and its position. Internal names (lowercase, leading article removed, umlauts
 * replaced, spaces turned into underscores) are computed per position on first use and cached.
 * Both public methods first make sure the card cache is loaded.
 */
package com.cyrolio.astrowoche.util;

import android.content.Context;
import android.util.Log;

import com.cyrolio.android.util.StringUtils;
import com.cyrolio.android.util.SystemUtils;
import com.cyrolio.astrowoche.R;
import com.cyrolio.astrowoche.model.TarotCard;

public class TarotUtils {
	private static final String TAG = TarotUtils.class.getName();

	private static TarotCard[] tarotCards;
	private static String[] internalNames;
	private static String[] articles;

	private TarotUtils() {
		super();
		throw new RuntimeException();
	}

	public static TarotCard getTarotCard(Context context, int position) {
		forceTarotCardsAvailable(context);
		return tarotCards[position];
	}

	public static int getTarotPositionFromXmlName(Context context, String xmlName) { // NOSONAR
		forceTarotCardsAvailable(context);

		int position = -1;
		// Linear search that stops at the first match; returns -1 when no internal name equals
		// xmlName.
		for (int i = 0; (position == -1) && (i < tarotCards.length); i++) {
			String internalName = getInternalName(context, i);
			if (internalName.equals(xmlName)) {
				position = i;
			}
		}
		return position;
	}

	// ----------------------------------------------------------------------------------------

	private static String[] getArticles(Context context) {
		if (articles == null) {
			articles = context.getResources().getStringArray(R.array.articles);
		}
		return articles;
	}

	private static String getNewInternalName(Context context, int position) {
		String name = tarotCards[position].getName();

		name = name.toLowerCase();
		String[] articles = getArticles(context);
		for (String article : articles) {
			// The article must be followed by a space, and only the first matching article is
			// removed.
			if (name.startsWith(article + " ")) { // NOSONAR
				name = name.substring(article.length() + 1);
				break;
			}
		}

		name = StringUtils.replaceUmlauts(name).replace(" ", "_");

		Log.d(TAG, String.format("internal name: %s", name));

		return name;
	}

	private static String getInternalName(Context context, int position) {
		// Sized from tarotCards, so the cards must already be loaded.
		if (internalNames == null) {
			internalNames = new String[tarotCards.length];
		}
		if (internalNames[position] == null) {
			internalNames[position] = getNewInternalName(context, position);
		}

		return internalNames[position];
	}

	/**
	 * A name starting with der, die or das loses its first four characters. For example, "Der
	 * Narr" at position 0 becomes "narr" and yields "tarot_" + getDefinedLengthNumber(1, 2) +
	 * "_narr".
	 */
	private static String getDrawableResIdStringForTarotName(String name, int position) {
		String cardName = name.toLowerCase();
		if (cardName.startsWith("der") || cardName.startsWith("die") || cardName.startsWith("das")) {
			cardName = cardName.substring(4);
		}

		cardName = StringUtils.replaceUmlauts(cardName.replace(" ", "_"));

		return "tarot_" + StringUtils.getDefinedLengthNumber(position + 1, 2) + "_" + cardName;
	}

	private static TarotCard getTarotCardFromLine(String tarotLine, int position) {
		// Each line needs at least six semicolon-separated fields; the first one is the display
		// name.
		String[] parts = tarotLine.split(";");
		String cardName = getDrawableResIdStringForTarotName(parts[0], position);
		return new TarotCard(parts[0], // name
				parts[1],
				parts[2],
				parts[3],
				parts[4],
				parts[5],
				SystemUtils.getResId(R.drawable.class, cardName) // resId
		);
	}

	private static void retrieveTarotCards(Context context) {
		String[] tarotLines = context.getResources().getStringArray(R.array.tarot_cards);
		if (tarotCards == null) {
			tarotCards = new TarotCard[tarotLines.length];
		}

		// create an object for every tarot card
		int i = 0;
		for (String tarotLine : tarotLines) {
			tarotCards[i] = getTarotCardFromLine(tarotLine, i);
			i++;
		}
	}

	/**
	 * The cache is filled once per process; later calls reuse it whatever context they pass.
	 */
	private static void forceTarotCardsAvailable(Context context) {
		if (tarotCards == null) {
			retrieveTarotCards(context);
		}
	}
}
