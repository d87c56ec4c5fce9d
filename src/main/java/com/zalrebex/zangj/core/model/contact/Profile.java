/*
 * Holds one user's profile as a plain mutable bean with no logic of its own. Every field is read
 * and written through its getter and setter, except the number, which only the one-argument
 * constructor sets.
 */
package com.zalrebex.zangj.core.model.contact;

/** A user's profile: names, avatar and where its images are kept. */
public class Profile {

    /**
     * Null after the no-argument constructor; with no setter, it cannot change after construction.
     */
    private String number;
    private String firstName;
    private String lastName;
    private String img;
    /**
     * No values are defined here; it is 0 until set.
     */
    private int state;
    /**
     * The original and small images each have a local storage path and a remote path. The four are
     * set independently, so any of them may be null while the others are set.
     */
    private String originalFilePathInStorage;
    private String originalImageAwsRemotePath;
    private String smallFilePathInStorage;
    private String smallImageAwsRemotePath;

    /**
     * Leaves every string null, including the number, and the state at 0.
     */
    public Profile() {
    }

    public Profile(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getOriginalFilePathInStorage() {
        return originalFilePathInStorage;
    }

    public void setOriginalFilePathInStorage(String originalFilePathInStorage) {
        this.originalFilePathInStorage = originalFilePathInStorage;
    }

    public String getOriginalImageAwsRemotePath() {
        return originalImageAwsRemotePath;
    }

    public void setOriginalImageAwsRemotePath(String originalImageAwsRemotePath) {
        this.originalImageAwsRemotePath = originalImageAwsRemotePath;
    }

    public String getSmallFilePathInStorage() {
        return smallFilePathInStorage;
    }

    public void setSmallFilePathInStorage(String smallFilePathInStorage) {
        this.smallFilePathInStorage = smallFilePathInStorage;
    }

    public String getSmallImageAwsRemotePath() {
        return smallImageAwsRemotePath;
    }

    public void setSmallImageAwsRemotePath(String smallImageAwsRemotePath) {
        this.smallImageAwsRemotePath = smallImageAwsRemotePath;
    }
}
