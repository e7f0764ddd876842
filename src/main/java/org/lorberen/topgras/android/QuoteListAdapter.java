/*
 * Draws each Quote in the quoterow layout, with a header giving author and denouncer, the quote
 * text set in guillemets, and a vote count. Recycled rows are reused and only inflated when none
 * is given.
 */
package org.lorberen.topgras.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.lorberen.topgras.R;
import org.lorberen.topgras.data.Quote;

public class QuoteListAdapter extends ArrayAdapter<Quote> {

	public QuoteListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.quoterow, null);
        }

        Quote q = getItem(position);

        // A null item leaves the row as it was, so a recycled row keeps its earlier texts.
        if (q != null) {
	        TextView head = v.findViewById(R.id.headerText);
	        TextView quote = v.findViewById(R.id.QuoteText);
	        TextView counter = v.findViewById(R.id.counterText);
	        
	        // Each missing subview is skipped on its own, so the other texts are still set.
	        if (head != null) {
	              head.setText(q.getAuthor() + " dénoncé par " + q.getDenouncer());
	        }
	        
	        if (quote != null) {
	              quote.setText("« " + q.getQuote() + " »");
	        }
	        
	        if (counter != null) {
	              // For example, a quote with 3 votes shows "3 votes".
	              counter.setText(q.getVotes() + " votes");
	        }
        }

        return v;
	}

}
