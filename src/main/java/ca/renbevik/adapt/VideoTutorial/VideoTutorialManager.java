package ca.renbevik.adapt.VideoTutorial;

import android.app.Activity;
import android.content.res.AssetManager;

import ca.renbevik.adapt.Helper.ObjQuery;
import ca.renbevik.adapt.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class VideoTutorialManager
{
    /** Folder under the App dir external **/
    public static final String TUTORIAL_RELATIVEFOLDER = "LINK/Tutorials";

    /** TAGS for playback modes **/
    public static final String PLAY_ALL = "PlayAll";
    public static final String PLAY_ALL_EDIT = "PlayAllEdit";
    public static final String PLAY_PRESET_SEQUENCE = "PlayPresetSequence";

    /** Asset folder for video **/
    public static final String ASSET_FOLDER_LINKIT = "videos/LINKIT";
    public static final String ASSET_FOLDER_ENDUSER = "videos/ENDUSER";

    /** TAG for the introduction video **/
    public static final String TUTO_VIDEO_INTRODUCTION = "00_introduction.mp4";

    /** TAGS for the LINKIT VIDEOS **/
    public static final String TUTO_VIDEO_PENDANT = "01_pendant.mp4";
    public static final String TUTO_VIDEO_INFO = "02_info.mp4";
    public static final String TUTO_VIDEO_EDIT = "03_edit.mp4";
    public static final String TUTO_VIDEO_ADD = "04_add.mp4";
    public static final String TUTO_VIDEO_MOVE = "05_move.mp4";
    public static final String TUTO_VIDEO_DELETE = "06_delete.mp4";
    public static final String TUTO_VIDEO_DELETE_ALL = "07_delete_all.mp4";
    public static final String TUTO_VIDEO_SAVE = "08_save.mp4";
    public static final String TUTO_VIDEO_BYPASS = "09_bypass.mp4";
    public static final String TUTO_VIDEO_RESET = "10_reset.mp4";
    public static final String TUTO_VIDEO_PRESETS = "11_presets.mp4";
    public static final String TUTO_VIDEO_CONCLUSION = "12_conclusion.mp4";

	private static ArrayList<Asset_TutorialVideo> mVideoList = new ArrayList<Asset_TutorialVideo>();
    /**
     * Copy the video from the asset folder into the apps folder. Doing it dynamically allows me to add as many video as I want without having to deal with making the list.
     * @param activity the activity whose assets are read
     */
	public static void Init(Activity activity)
	{
        // Getting the asset manager
        AssetManager assetManager = activity.getResources().getAssets();
        mVideoList.clear();
        // For every type of video type (Can have LINKIT and ENDUSER for the moment)
		for(int i = 0; i < ETutorialVideoType.values().length; i++)
		{
            // Getting the type and the asset folder info
            ETutorialVideoType currentTutorialVideoType = ETutorialVideoType.getFromType(i);
            String currentAssetFolder = currentTutorialVideoType.getAssetFolder();

            // All videos from the currentAssetFolder
            String[] fileList = null;
            try
            {
                fileList = assetManager.list(currentAssetFolder);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // If the folder could be listed
			if(fileList != null)
			{
				File tutorialPath = Tools.AppMainActivity.getExternalFilesDir(null);
				// Apply a tutorial in fileList
                for (int fileIndex = 0; fileIndex < fileList.length; fileIndex++)
                {
                    String fileName = Tools.Concatenate(tutorialPath.getPath(),"/",TUTORIAL_RELATIVEFOLDER,"/",fileList[fileIndex]).toString();

                    InputStream in = null;
                    OutputStream out = null;
                    try
                    {
                        File file = new File(fileName);
                        file.getParentFile().mkdirs();
                        in = assetManager.open(currentAssetFolder + "/" + fileList[fileIndex]);

                        // Is that file already saved?
                        if (in.available() != file.length())
                        {
                            out = new FileOutputStream(fileName);
                            byte[] buffer = new byte[128 * 1024];
                            int read;
                            while ((read = in.read(buffer)) != -1)
                                out.write(buffer, 0, read);
                        }

                        mVideoList.add(new Asset_TutorialVideo(currentTutorialVideoType,file.getName(), file.getAbsolutePath()));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        if (in != null)
                        {
                            try
                            {
                                in.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        if (out != null)
                        {
                            try
                            {
                                out.flush();
                                out.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
		}
	}
	
    /**
     * Get list of ALL Asset_TutorialVideo matching the video type
     * @param tutorialVideoType : ETutorialVideoType : the kind of video asked for
     * @return the matching videos
     */
	public static ArrayList<Asset_TutorialVideo> getAsset_TutorialVideos(final ETutorialVideoType tutorialVideoType)
	{
		ArrayList<Asset_TutorialVideo> temp = new ArrayList<Asset_TutorialVideo>();
        Iterator<Asset_TutorialVideo> iterator = ObjQuery.where(mVideoList, new ObjQuery.IPredicate<Asset_TutorialVideo>()
        {
            @Override
            public boolean predicate(Asset_TutorialVideo asset_tutorialvideo)
            {
                return asset_tutorialvideo.getTutorialVideoType() == tutorialVideoType;
            }

        }).iterator();
        while (iterator.hasNext())
        {
            temp.add(iterator.next());
        }
		return temp;
	}
	
}
