package com.solderia.coolbeat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.network.CoolBeatClient;
import app.project.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DocumentActivityTest
{
	@Rule
	public final Screens.Server standIn = new Screens.Server();
	private DocumentActivity screen;
	private ListView list;

	@Before
	public void setUp() throws Exception
	{
		// The times are set so that new.mlp is newer than old.mlp; the project tab's expected
		// order "new.mlp", "old.mlp" follows them, and temp.mlp, though newest, never appears in
		// it.
		write(StoragePaths.projectDir + "old.mlp", "old", 1000);
		write(StoragePaths.projectDir + "new.mlp", "new", 2000);
		write(StoragePaths.projectDir + "temp.mlp", "temp", 3000);
		write(StoragePaths.exportAudioDir + "song.wav", "RIFF", 1000);
		// A file one level down creates the "song" folder, so the audio tab shows a folder row
		// beside a file row.
		write(StoragePaths.exportAudioDir + "song/track1.wav", "RIFF", 2000);
		screen = Robolectric.buildActivity(DocumentActivity.class).setup().get();
		list = screen.findViewById(R.id.documentList);
	}

	private static void write(String path, String text, long modified) throws Exception
	{
		// The parent is created first because the export folder and its "song" subfolder may not
		// exist yet.
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path))
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		// The time is set only after the stream closes, since writing the bytes would otherwise
		// replace it with the current time.
		new File(path).setLastModified(modified);
	}

	private String[] rows()
	{
		String[] names = new String[list.getAdapter().getCount()];
		for (int i = 0; i < names.length; ++i)
			names[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.itemLabel)).getText().toString();
		return names;
	}

	private void tapRow(int row)
	{
		// The row index is passed as both position and id, and the click goes through the list so
		// its item listener runs.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** Long press on a row, then "delete" in its menu and OK. */
	private void deleteRow(int row)
	{
		// The long-press listener is called directly, which registers the row that the context
		// menu then acts on.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
		// The menu item is matched by its title, so the item must carry exactly the delete string.
		screen.onContextItemSelected(new RoboMenuItem().setTitle(screen.getString(R.string.delete)));
		// OK on the confirmation dialog is what actually removes the file or folder.
		Screens.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void listsProjectsAndAudioDeletesAFileAndOpensAProject()
	{
		assertArrayEquals(new String[] { "new.mlp", "old.mlp" }, rows());
		((TabLayout) screen.findViewById(R.id.documentTab)).getTabAt(1).select();
		assertArrayEquals(new String[] { "song", "song.wav" }, rows());
		tapRow(0);
		String back = screen.getString(R.string.back);
		// Inside a folder the first row is the back row, followed by the folder's files.
		assertArrayEquals(new String[] { back, "track1.wav" }, rows());
		deleteRow(0);
		// Deleting the back row changes nothing: both rows are still listed.
		assertArrayEquals(new String[] { back, "track1.wav" }, rows());
		deleteRow(1);
		assertArrayEquals(new String[] { back }, rows());
		// The back row, still row 0, returns to the audio folder's top level.
		tapRow(0);
		assertArrayEquals(new String[] { "song", "song.wav" }, rows());

		((TabLayout) screen.findViewById(R.id.documentTab)).getTabAt(0).select();
		// Row 1 of the project tab is old.mlp, since new.mlp comes first.
		tapRow(1);
		Intent open = Screens.nextStarted();
		assertEquals(LoadingActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("old.mlp", open.getStringExtra("projectName"));
	}

	@Test
	public void deletingAFolderDeletesWhatItHolds()
	{
		((TabLayout) screen.findViewById(R.id.documentTab)).getTabAt(1).select();
		deleteRow(0);
		assertArrayEquals(new String[] { "song.wav" }, rows());
		assertFalse(new File(StoragePaths.exportAudioDir + "song").exists());
	}

	@Test
	public void cloudBackupNeedsProThenUploadsAndRestoresTheProjects() throws Exception
	{
		int id = standIn.server.addUser("dan@example.com", "pw");
		CoolBeatClient.handleLogin(id, 2);
		Screens.tap(screen.findViewById(R.id.cloudUploadButton));
		Screens.untilToast(screen.getString(R.string.pro_feature));

		standIn.server.setPro(id, true);
		// Logging in again lets the client pick up the pro status just set on the server.
		CoolBeatClient.handleLogin(id, 2);
		Screens.tap(screen.findViewById(R.id.cloudUploadButton));
		Screens.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// The upload is done when the pack file exists and the progress dialog has closed; only
		// then is it safe to delete the projects and the pack.
		Screens.until(() -> new File(StoragePaths.tempProjectPackPath).isFile()
				&& !ShadowAlertDialog.getLatestDialog().isShowing());
		File old = new File(StoragePaths.projectDir + "old.mlp");
		assertTrue(old.delete() && new File(StoragePaths.projectDir + "new.mlp").delete());
		new File(StoragePaths.tempProjectPackPath).delete();

		Screens.tap(screen.findViewById(R.id.cloudDownloadButton));
		Screens.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// The list still shows the deleted rows until the unpacked files refresh it, so wait for
		// the dialogs to close too.
		Screens.until(() -> !ShadowAlertDialog.getLatestDialog().isShowing() && rows().length == 2);
		// The restored project has the contents written in setUp, which shows it came back from
		// the upload.
		assertEquals("old", new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8));
		assertFalse(new File(StoragePaths.projectDir + "temp.mlp").length() == 0);
	}
}
