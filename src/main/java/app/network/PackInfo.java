package app.network;

/**
 * One sound pack of the store catalogue, as CoolBeatClient.querySoundPacks returns it. The three
 * flags are set by the store screen, never by the server, and start false.
 */
public class PackInfo
{
	public int id;
	public String fileName; // archive name and the folder it installs into
	public int version;
	public int price; // in coins, 0 = free
	public String title;
	public String genre;
	public String description;

	public boolean isInstalled;
	public boolean hasUpdate;
	public boolean isOwned;
}
