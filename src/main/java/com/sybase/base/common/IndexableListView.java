package com.sybase.base.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView whose fast-scroll thumb jumps through the sections of an adapter that implements
 * SectionIndexer, showing the section letter while dragging.
 */
public class IndexableListView extends ListView {

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFastScrollEnabled(true);
	}
}
