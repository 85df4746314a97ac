package app.ad.banner;

/**
 * A view's popup menu (the game's pause menu). When it opens, its items
 * appear one a frame; getView() is the newest and loaded is set once all
 * are in.
 */
public final class MenuModel
extends View
{
	boolean loaded;
	private boolean active;

	MenuModel(int id)
	{
		super(id);
	}

	public final boolean isActive()
	{
		return active;
	}

	public final AdView getView()
	{
		return shown > 0 ? screen(shown - 1) : null;
	}

	final void open()
	{
		active = true;
		loaded = false;
		shown = 0;
	}

	final void close()
	{
		active = false;
	}

	// Called every frame: the next item appears
	final void step()
	{
		if (active && !loaded)
			loaded = ++shown >= screens.size();
	}
}
