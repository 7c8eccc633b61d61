package javax.microedition.media;

/**
 * Stand-in for MMAPI's Player, with the members the app calls.
 */
public interface Player
{
	int CLOSED = 0;
	int UNREALIZED = 100;
	int REALIZED = 200;
	int PREFETCHED = 300;
	int STARTED = 400;

	void realize() throws MediaException;

	void prefetch() throws MediaException;

	void start() throws MediaException;

	void stop() throws MediaException;

	void close();

	void setLoopCount(int count);

	int getState();

	Control getControl(String type);

	void addPlayerListener(PlayerListener listener);
}
