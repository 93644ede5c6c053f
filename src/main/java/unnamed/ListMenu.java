/*
 * Shows folder entries or string arrays as implicit lists, alternating between two List objects.
 * Each show records the old selection and switches to the other list, which is replaced by a fresh
 * one. It then fills that list with at most 52 entries, selects an item and hands the list to the
 * midlet for display, so the list on screen is not changed while the next one is built.
 */
package unnamed;

import com.belnelor.jamse.JBMidlet;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ListMenu
{
    private boolean useSecond; 
    private List primaryList;  
    private List secondaryList;
    private JBMidlet midlet;
    
    /**
     * Selection of the list shown before the latest swap, or -1 when that list had no selection,
     * as on the first show.
     */
    public int lastIndex;
    
        
    public ListMenu(JBMidlet midlet)
    {
        this.midlet = midlet;

        primaryList = createList();
        secondaryList = createList();
    }
    
    private List createList()
    {
        List list = new List("", List.IMPLICIT);
        // Choosing an item in the implicit list fires CMD_SELECT to the midlet, which is its
        // command listener.
        list.setSelectCommand(JBMidlet.CMD_SELECT);
        list.addCommand(JBMidlet.CMD_BACK);
        list.setCommandListener(midlet);
        return list;
    }

    public final void showItems(FileEntry dir, String title)
    {
        showItemsAt(dir, title, 0);
    }
    
    public final void showImages(String[] items, int[] imageIdx, String title)
    {
        showImagesAt(items, imageIdx, title, 0);
    }
    
    // Shows the strings and images from the given FileEntry
    public final void showItemsAt(FileEntry dir, String title, int index)
    {
        swapLists();
        
        for(int i = 0; ((i<dir.size()) && (i<52)); i++) {
            currentList().append(dir.getChildName(i), dir.getChildIcon(i));
        }
        
        finishShow(title, index);
    }
    
    // Shows the given list of images in a menu
    private void showImagesAt(String[] items, int[] imageIdx, String title, int index)
    {
        swapLists();

        for(int i = 0; ((i<items.length) && (i<52)); i++) {
            Image icon = null;
            if (imageIdx!=null) {
                // imageIdx is read in step with items, and each entry picks an icon from the
                // ImageBank's array.
                icon = ImageBank.getInstance().getIcons()[imageIdx[i]];
            }
            currentList().append(items[i], icon);
        }
        
        finishShow(title, index);
    }
    
    private void finishShow(String title, int index)
    {
        // An out-of-range index falls back to the last item: with 5 items, index 7 or -1 selects
        // index 4.
        if (index > -1 && index < currentList().size()) {
            currentList().setSelectedIndex(index, true);
        }
        else if (currentList().size() > 0) {
            // Index out of range: select the last item
            currentList().setSelectedIndex(currentList().size()-1, true);
        }
        currentList().setTitle(title);
        midlet.setDisplayable(currentList());
    }

    // Records the selected index, then switches to the other list and replaces it with a fresh one
    private void swapLists()
    {
        System.gc();
        
        // Retains the currently-selected item
        lastIndex = currentList().getSelectedIndex();

        useSecond = !useSecond;
        // When useSecond has just become true, the new list goes into primaryList, the one
        // currentList now returns, and the other field keeps the list last shown.
        setInactiveList(createList());
    }

    // Replaces the list that is currently selected by useSecond
    private void setInactiveList(List inList)
    {
        if (useSecond) {
            this.primaryList = inList;
        }
        else {
            this.secondaryList = inList;
        }
    }

    public final List currentList()
    {
        return (useSecond? primaryList : secondaryList);
    }

    public final int getSelectedIndex()
    {
        return currentList().getSelectedIndex();
    }
    
    public final String getSelectedString()
    {
        return currentList().getString(currentList().getSelectedIndex());
    }

    public final boolean isTitled(String title) {
        // A list with no title never matches.
        if (currentList().getTitle()!=null && currentList().getTitle().equals(title)) {
            return true;
        }
        return false;
    }
}
