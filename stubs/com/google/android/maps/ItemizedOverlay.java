// Stand-in for the retired Maps v1 add-on (com.google.android.maps): a list of markers drawn with one Drawable;
// a tap near a marker goes to onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable marker;
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.marker = defaultMarker;
	}

	protected static Drawable boundCenterBottom(Drawable d) {
		if (d != null) {
			int w = Math.max(d.getIntrinsicWidth(), 1);
			int h = Math.max(d.getIntrinsicHeight(), 1);
			d.setBounds(-w / 2, -h, w - w / 2, 0);
		}
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected boolean onTap(int index) {
		return true;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass draws nothing in this stub, unlike the Maps add-on, which draws each
		// marker's shadow on that pass.
		if (marker == null || shadow) {
			return;
		}
		Point p = new Point();
		for (Item item : items) {
			mapView.toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint tapped, MapView mapView) {
		Point at = new Point();
		Point p = new Point();
		mapView.toPixels(tapped, at);
		// A hit here is judged by a box at least 24 pixels across, not by the marker's own bounds
		// as in the add-on.
		int radius = marker != null ? Math.max(marker.getIntrinsicHeight(), 24) : 24;
		for (int i = 0; i < items.size(); i++) {
			mapView.toPixels(items.get(i).getPoint(), p);
			if (Math.abs(p.x - at.x) <= radius && at.y <= p.y + radius / 2 && at.y >= p.y - radius) {
				return onTap(i);
			}
		}
		return false;
	}
}
