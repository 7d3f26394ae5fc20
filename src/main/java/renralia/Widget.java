/*
 * Base of a tree of UI items. Each node keeps a 64-bit flag word, an optional Vector of FormItem
 * children and a selected index into that vector. Flag bits decide whether children exist and how
 * selection and focus move, and the helpers test them recursively through the tree. Each state
 * change ORs in the same mask 25165824L that markDirty sets. Edges come from left/top plus the
 * requested or measured size, while hit tests use absoluteX/absoluteY.
 */
package renralia;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public abstract class Widget {
	protected long flags = 0L;
	/**
	 * Null unless the constructor's flags share a bit with 549755877304L; the helpers cast every
	 * element to FormItem.
	 */
	public Vector children = null;

	protected int left;
	protected int top;
	protected int absoluteX;
	protected int absoluteY;
	protected int requestedWidth;
	protected int requestedHeight;

	protected int width = -1;
	protected int height = -1;

	protected Image image = null;

	protected abstract boolean handleEvent(Window window, int key);

	public final int getRequestedWidth() {
		return this.requestedWidth;
	}

	public final int getRequestedHeight() {
		return this.requestedHeight;
	}

	public final int getLeft() {
		return this.left;
	}

	public final int getTop() {
		return this.top;
	}

	public final int getBottom() {
		// A requested height of -1 falls back to the measured height, which also starts at -1.
		return this.top + (this.requestedHeight == -1 ? this.height : this.requestedHeight);
	}

	public final int getRight() {
		int right = this.left + (this.requestedWidth == -1 ? this.width : this.requestedWidth);
		// When this bit is set, twice the toolkit's scrollbar width is taken off the right edge.
		if (hasFlags(536870912L)) {
			right -= Toolkit.scrollbarWidth() << 1;
		}
		return right;
	}

	public void setRequestedWidth(final int width) {
		this.requestedWidth = width;
		// Overwrites the measured width too, so both stay equal until something else sets width.
		this.width = width;
	}

	public void setRequestedHeight(final int height) {
		this.requestedHeight = height;
		this.height = height;
	}

	public final long getFlags() {
		return this.flags;
	}

	public final int getChildCount() {
		if (this.children == null) {
			return 0;
		}
		return this.children.size();
	}

	public final void addFlags(final long f) {
		this.flags |= f;
	}

	public final void removeFlags(final long f) {
		// The mask Long.MAX_VALUE ^ f also clears bit 63 whatever f holds.
		this.flags &= (Long.MAX_VALUE ^ f);
	}

	public final boolean hasFlags(final long f) {
		// The result is true only when the overlap is positive, so any shared bit among bits 0 to
		// 62 counts and bit 63 alone does not.
		if ((this.flags & f) > 0L) {
			return true;
		}
		return false;
	}

	public final boolean hasFlagsRecursive(final long f) {
		if (hasFlags(f)) {
			return true;
		}
		// Search stops below a node holding any bit of 24L, so its descendants are not consulted.
		if ((hasFlags(24L)) || (this.children == null)) {
			return false;
		}
		for (int i = 0; i < this.children.size(); i++) {
			FormItem child = (FormItem) this.children.elementAt(i);
			if ((child != null) && (child.hasFlagsRecursive(f))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears f on direct children only, because it calls removeFlags rather than recursing.
	 */
	public final void removeFlagsRecursive(final long f) {
		if (this.children == null) {
			return;
		}
		for (int i = 0; i < this.children.size(); i++) {
			FormItem child = (FormItem) this.children.elementAt(i);
			if (child != null) {
				child.removeFlags(f);
			}
		}
	}

	Widget(final int reqWidth, final int reqHeight, final long flags) {
		this.requestedWidth = reqWidth;
		this.requestedHeight = reqHeight;
		this.flags = flags;
		// Every widget starts with bits 28 and 24 set; setImage later clears bit 28.
		this.flags |= 268435456L;
		this.flags |= 16777216L;
		if (hasFlags(549755877304L))
			this.children = new Vector(1);
	}

	public final void setVisible(final boolean b) {
		if (b)
			this.flags |= 2147483648L;
		else {
			// Clears bit 31, the bit that true sets, together with bit 63.
			this.flags &= 0x7fffffff7fffffffL;
		}
		this.flags |= 25165824L;
	}

	public final void setImage(final Image image) {
		// Setting the same non-null image again is a no-op, while null over null still clears the
		// bit and marks the widget dirty.
		if ((image == this.image) && (this.image != null)) {
			return;
		}
		this.image = image;
		this.flags &= 0x7fffffffefffffffL;
		this.flags |= 25165824L;
	}

	public final void markDirty() {
		this.flags |= 25165824L;
	}

	public final boolean isFocusable() {
		return hasFlagsRecursive(4295491584L);
	}

	/**
	 * Follows the focused-child chain to its deepest node and returns it only if that node carries
	 * 524288L.
	 */
	public final FormItem findLastSelectable() {
		FormItem candidate = null;
		FormItem e;
		if ((e = getFocusedChild()) != null) {
			while (e != null) {
				candidate = e;
				e = e.getFocusedChild();
			}
			if (!(candidate.hasFlags(524288L))) {
				candidate = null;
			}
		}
		return candidate;
	}

	protected int selectedIndex = 0;

	public final int getSelectedIndex() {
		return this.selectedIndex;
	}

	/**
	 * Requires non-null children. The old child's row and focus are remembered unless it holds a
	 * bit of 2142L. If the new child has bit 128, it is focused on the same row when that row
	 * passes the isFocusable mask, and on its first row otherwise. The window's active item is
	 * marked dirty when the new or old focus carries 17179869184L.
	 */
	public void setSelectedIndex(final Window window, final int index) {
		if ((index == this.selectedIndex) || (index < 0) || (index > this.children.size())) {
			return;
		}
		int oldRow = -1;
		Widget oldFocus = null;
		Widget old;
		if ((old = getSelectedChild()) != null && !(old.hasFlags(2142L))) {
			oldRow = old.selectedIndex;
			oldFocus = old.getSelectedChild();
		}

		this.selectedIndex = index;
		FormItem selected;
		if ((selected = getSelectedChild()) != null) {
			if (selected.hasFlags(128L)) {
				Widget row;
				if (oldRow != -1 && selected.children.size() > oldRow
						&& (row = (FormItem) selected.children.elementAt(oldRow)) != null) {
					if (row.hasFlagsRecursive(4295491584L)) {
						selected.focusIndex(window, oldRow);
					} else {
						selected.focusFirst(window);
					}
				} else {
					selected.focusFirst(window);
				}
				Widget focused;
				Widget active;
				if ((window != null) && ((focused = selected.getFocusedChild()) != null)
						&& ((focused.hasFlags(17179869184L)) && ((active = window.getActiveItem()) != null))) {
					active.markDirty();
				}
			}
		}

		Widget active;
		if ((window != null) && (oldFocus != null) && (oldFocus.hasFlags(17179869184L))
				&& ((active = window.getActiveItem()) != null)) {
			active.markDirty();
		}

		this.flags |= 25165824L;
	}

	public final void selectChild(final Window window, final FormItem child) {
		// Matches by identity; the first equal element wins, and a bit of 528L blocks selection.
		if (hasFlags(528L) || child == null) {
			return;
		}
		for (int i = 0; i < this.children.size(); i++) {
			FormItem test = (FormItem) this.children.elementAt(i);
			if (test == child) {
				setSelectedIndex(window, i);
				return;
			}
		}
	}

	public final FormItem getSelectedChild() {
		if (this.children == null) {
			return null;
		}
		if ((this.selectedIndex < 0) || (this.selectedIndex >= this.children.size())) {
			return null;
		}
		return (FormItem) this.children.elementAt(this.selectedIndex);
	}

	/**
	 * Like selectChild, but the child must also pass the isFocusable mask, and the boolean reports
	 * whether the selection moved.
	 */
	protected final boolean trySelectChild(final Window window, final FormItem child) {
		if (hasFlags(528L)) {
			return false;
		}
		for (int i = 0; i < this.children.size(); i++) {
			FormItem dst = null;
			if (((dst = (FormItem) this.children.elementAt(i)) != null) && (dst == child)
					&& (dst.hasFlagsRecursive(4295491584L))) {
				setSelectedIndex(window, i);
				return true;
			}
		}
		return false;
	}

	public final boolean containsPoint(final int x, final int y) {
		// Left and top edges are excluded and right and bottom are included: with absoluteX 10 and
		// width 20, x 10 misses and x 30 hits.
		if ((x > this.absoluteX) && (x <= this.absoluteX + this.width) && (y > this.absoluteY)
				&& (y <= this.absoluteY + this.height)) {
			return true;
		}
		return false;
	}

	public final boolean containsFocusablePoint(final int x, final int y) {
		int x1 = this.absoluteX;
		int y1 = this.absoluteY;
		int x2 = this.absoluteX + this.width;
		int y2 = this.absoluteY + this.height;

		// Both edges are inclusive here, and any point is refused while bit 31, the one
		// setVisible(true) sets, is on.
		if ((hasFlagsRecursive(4295491584L)) && (!hasFlags(2147483648L)) && (x >= x1)
				&& (x <= x2) && (y >= y1) && (y <= y2)) {
			return true;
		}
		return false;
	}

	public FormItem getFocusedChild() {
		if ((this.children == null) || (this.selectedIndex < 0)
				|| (this.selectedIndex >= this.children.size()) || (hasFlags(526430L))) {
			return null;
		}
		FormItem c;
		return ((c = (FormItem) this.children.elementAt(this.selectedIndex)) != null)
				&& (c.hasFlagsRecursive(4295491584L)) ? c : null;
	}
}
