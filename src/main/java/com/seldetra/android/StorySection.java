/*
 * Holds a category name and its list of story entries, with lookups by position, by entry and by
 * story id. The list passed to the constructor is kept, and add and remove change it directly.
 */
package com.seldetra.android;

import java.util.ArrayList;

public class StorySection {
    private String name;
    private ArrayList<StoryEntry> entries;

    public StorySection(String mName, ArrayList<StoryEntry> mEntries){
        name = mName;
        entries = mEntries;
    }
    public int getEntryPosition (StoryEntry entry){
        // The match is by equals, giving the last matching index or -1 when the entry is absent.
        return entries.lastIndexOf(entry);
    }

    public int getEntryById(int storyId) {
        // The scan does not stop at a match, so with duplicate ids the last index wins; it returns
        // -1 when none match.
        int temp = -1;
        for (int i = 0; i < getEntryCount(); i++) {
            if(entries.get(i).getStoryid() == storyId) {
                temp = i;
            }
        }
        return (temp);
    }

    public void addEntry(StoryEntry entry){
        entries.add(entry);
    }
    public void removeEntry(StoryEntry entry){
        entries.remove(entry);
    }
    public void removeEntryAt(int position) {
        entries.remove(position);
    }
    public String getName(){
        return name;
    }
    public int getEntryCount(){
        return entries.size();
    }
    public StoryEntry getEntry(int position){
        return entries.get(position);
    }

}
