package ca.renbevik.adapt.VideoTutorial;

/**
 * A list of all ETutorialVideoType there is
 */
public enum ETutorialVideoType
{
    LINKIT(0, "videos/LINKIT")
    ,ENDUSER(1, "videos/ENDUSER")
    ;

    private final int mType;
    private final String mAssetFolder;

    ETutorialVideoType(int type, String AssetFolder)
    {
        mType = type;
        mAssetFolder = AssetFolder;
    }

    public int getType()
    {
        return mType;
    }

    public String getAssetFolder()
    {
        return mAssetFolder;
    }

    /**
     * Search in enum and return ETutorialVideoType using an int
     * @param type : int : the int type to search for
     * @return ETutorialVideoType, LINKIT when no type matches
     */
    public static ETutorialVideoType getFromType(int type)
    {
        if(LINKIT.getType() == type)
            return LINKIT;
        else if(ENDUSER.getType() == type)
            return ENDUSER;
        return LINKIT;
    }
}
