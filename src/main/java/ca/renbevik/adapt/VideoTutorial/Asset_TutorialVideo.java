package ca.renbevik.adapt.VideoTutorial;

public class Asset_TutorialVideo
{
    private final String mFilename;
    private final String mFullFilename;
    private final ETutorialVideoType mTutorialVideoType;
    /**
     * The basic constructor
     * @param tutorialVideoType : the kind of video ETutorialVideoType
     * @param filename : the file name
     * @param fullFilename : the absolute path of the file
     */
    public Asset_TutorialVideo(ETutorialVideoType tutorialVideoType, String filename, String fullFilename)
    {
        mFilename = filename;
        mFullFilename = fullFilename;
        mTutorialVideoType = tutorialVideoType;
    }

    /**
     * Get the filename
     * @return the file name
     */
    public String getFilename()
    {
        return mFilename;
    }

    /**
     * Get the name with the full path
     * @return the absolute path of the file
     */
    public String getFullFilename()
    {
        return mFullFilename;
    }

    /**
     * Get the video's tutorial type
     * @return the tutorial video type
     */
    public ETutorialVideoType getTutorialVideoType()
    {
        return mTutorialVideoType;
    }
}
