/*
 * Tracks every registered FroqRoot in two index-aligned vectors, roots and settings. Each settings
 * Hashtable holds the root, a uid, activity and state strings, and optionally progress, parentUid
 * and connectionInfo. registerRoot and unregisterRoot add and remove entries, while becomeActive,
 * setState, setProgress and becomeIdle update them and add or drop the same table in
 * activeSettings. Readers poll changed() and copy the data through rootSettings,
 * activeRootSettings or the parent/child view from rootSettingsIncludeParents. Most mutators raise
 * changeFlag, and only some methods are synchronized.
 */
package nl.fentedex.froq;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The FroqActivityController is the central place to check what the program is doing.
 */
public class FroqActivityController {

    private static FroqActivityController instance = null;

    private Vector<FroqRoot> roots; // Storage for the roots
    private Vector<Hashtable<String, Object>> settings; // same sized storage for settings stuff
    private Vector<Hashtable<String, Object>> activeSettings; // settings of the active roots
    private boolean changeFlag; // indicates that there has been a change;

    /*
     *******************
     * Misc functions *
     *******************
     */
   

    public static synchronized FroqActivityController getInstance() {
        // Lazily creates one shared instance under the class lock; the constructor is public,
        // though, so other instances can still be made.
        if (instance == null) {
            instance = new FroqActivityController();
        }

        return instance;
    }

    public FroqActivityController() {
        roots = new Vector<FroqRoot>();
        settings = new Vector<Hashtable<String, Object>>();
        activeSettings = new Vector<Hashtable<String, Object>>();
        changeFlag = true;
    }

    /**
     * Vector.clone copies only the vector, so callers get their own list but the same settings
     * tables.
     */
    public Vector rootSettings() {
        return (Vector)settings.clone();
    }
    
    public Vector activeRootSettings() {
        return (Vector)activeSettings.clone();
    }
    
    /**
     * Builds a list of tables with key settings and, only for roots without a parent, key children
     * holding a vector of child uids. Example: uid 0 with no parent and uid 1 with parentUid 0
     * give [{settings:s0, children:[1]}, {settings:s1}]. With active true and neither root active,
     * s1 is dropped, uid 1 leaves s0's children, and s0, now childless, is dropped too, leaving an
     * empty list.
     */
    public Vector rootSettingsIncludeParents(boolean active) {
        Vector<Hashtable>allSettings = rootSettings();
        // This local snapshot hides the field of the same name for the rest of the method.
        Vector<Hashtable>activeSettings = activeRootSettings();
        Vector<Hashtable<String, Object>> result = new Vector<Hashtable<String, Object>>();

        
    
        Iterator it = allSettings.iterator();
        /*
         First we add an entry for every root; roots without a parent get a children list
         */
        while( it.hasNext()) {
            Hashtable settings = (Hashtable)it.next();
            Integer parentUid = (Integer)settings.get("parentUid");
            Hashtable aParent = new Hashtable();
            aParent.put("settings", settings);
          
            // Only top-level roots get a children vector, so a child whose parent is itself a
            // child is matched below but is not listed under it.
            if (parentUid == null) {
                aParent.put("children", new Vector());
            }
            result.add(aParent);
             
        }
        
        /*
         now we have to put in all children
         */
        it = allSettings.iterator();
        while( it.hasNext()) {
            Hashtable settings = (Hashtable)it.next();
            Integer parentUid = (Integer)settings.get("parentUid");
            if (parentUid != null) {
                /*
                 Find parent
                 */
                boolean foundParent = false;
               
                Iterator it2 = result.iterator();
                while(it2.hasNext()) {
                    Hashtable currentResult = (Hashtable)it2.next();
                    
                    Hashtable optParentSettings  = (Hashtable)currentResult.get("settings");
                    if (optParentSettings == null) {
                        continue;
                    }
                    Integer optParentUid = (Integer)optParentSettings.get("uid");
                    // Entries from the first pass always have a uid, since registerRoot sets one
                    // for every root.
                    if (!optParentUid.equals(parentUid)) {
                        continue;
                    }
                    Vector children = (Vector)currentResult.get("children");
                    if (children != null) {
                        children.add(settings.get("uid"));
                    }
                    foundParent = true;
                    break;
                }
                
                if (!foundParent) {
                    // The clone is shallow, so this removes parentUid from the stored settings
                    // table itself, and the root is treated as top-level from then on.
                    settings.remove("parentUid");
                }
            }
            
                                      
        }        
        
        if (active) {
            /*
             Time to remove all non-active entries
             */
        
            for(int i=result.size() - 1; i >= 0; --i) {
                Hashtable complexResult = result.get(i);
                Hashtable settings = (Hashtable)complexResult.get("settings");
                if (settings != null) {
                    Integer parentUid = (Integer)settings.get("parentUid");
                    Integer childUid = (Integer)settings.get("uid");
                
                    // An inactive child is dropped and its uid is taken out of the children vector
                    // of a matching entry found before it in the list; Hashtable equality compares
                    // contents, but each table holds its own uid, so contains matches only this
                    // root's table.
                    if (parentUid != null && !activeSettings.contains(settings)) {
                        result.remove(i);
                        for(int j=0; j < i; ++j) {
                            Hashtable parentResult = result.get(j);
                            if (parentResult != null) {
                                Hashtable parentSettings = (Hashtable)parentResult.get("settings");
                                Integer uid = (Integer)parentSettings.get("uid");
                                if (uid.equals(parentUid)) {
                                    // remove result
                                    Vector children = (Vector)parentResult.get("children");
                                    // childUid is an Integer, so Vector.remove(Object) removes the
                                    // uid by value rather than by index.
                                    children.remove(childUid);
                                
                                }
                            }
                        }
                    }
                
                }
            }
        
            /*
             Now we have to remove all empty parents
             */
            for(int i=result.size() - 1; i >= 0; --i) {
                Hashtable complexResult = result.get(i);
                Hashtable settings = (Hashtable)complexResult.get("settings");
                if (settings != null) {
                    Integer parentUid = (Integer)settings.get("parentUid");
                
                    if (parentUid == null && !activeSettings.contains(settings)) {
                        // Check if there are any children
                        Vector children = (Vector)complexResult.get("children");
                        if (children != null && children.size() == 0) {
                            result.remove(i);
                        }
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Counts roots whose settings hold a connectionInfo entry, which setConnectionInfo adds and
     * removeConnectionInfo clears.
     */
    public synchronized int connectedCount() {
        int t=0;
        for(int i=0; i < settings.size(); ++i) {
            if (settings.get(i).get("connectionInfo") != null) {
                ++t;
            }
        }
        return t;
    }
    
    public synchronized int activeCount() {
        return activeSettings.size();
    }
    
    /**
     * Reads and clears the flag in one step, so two pollers share a single notification; the flag
     * starts true so the first poll reports a change.
     */
    public boolean changed() {
        boolean t = changeFlag;
        changeFlag = false;
        return t;
    }
    
    /**
     * Next uid to hand out: the first registered root gets 0, the next 1, and nothing in this
     * class lowers it when roots unregister.
     */
    int uid = 0;
    
    /*
     *************************
     * Root related commands *
     *************************
     */
    protected synchronized void registerRoot(FroqRoot root) {
        // Check for existance
        if (roots.contains(root)) {
            // The root is appended to roots and its settings to settings at the same index, which
            // getSettingsForRoot depends on.
            throw new InternalError("Duplicate root in registerRoot");
        }
        roots.add(root);
        Hashtable<String, Object> newSettings = new Hashtable<String, Object>();
        newSettings.put("root", root);
        newSettings.put("uid", uid++);
        newSettings.put("activity", "IDLE");
        newSettings.put("state", "IDLE");
        settings.add(newSettings);
        changeFlag = true;
    }

    protected synchronized void unregisterRoot(FroqRoot root) {
        if (!roots.contains(root)) {
            throw new InternalError("Root not found in unregisterRoot");
        }
        // Runs before removal so the root's table also leaves activeSettings while it can still be
        // looked up.
        becomeIdle(root);
        int i = roots.indexOf(root);
        // Removing by the same index from both vectors keeps roots and settings aligned.
        roots.removeElementAt(i);
        settings.removeElementAt(i);
        if (roots.size() == 0) {
            settings.clear();
            activeSettings.clear();
        }

        changeFlag = true;
    }
    
    /*
     ******************
     * Misc functions *
     ******************
     */
    protected Hashtable<String, Object> getSettingsForRoot(FroqRoot root) {
        // Returns the live table, so changes by the caller show in every later copy.
        int i = roots.indexOf(root);
        if (i >= 0) {
            return settings.get(i);
        }
        return null;
    }

    protected void becomeIdle(FroqRoot root) {

        // Quietly ignores unknown roots, which lets unregisterRoot and other callers use it
        // without checking first.
        if (!isRegistered(root)) {
            return;
        }
        
        Hashtable<String, Object> settings = getSettingsForRoot(root);
        settings.put("activity", "IDLE");
        settings.put("state", "IDLE");
        // Hashtable equality compares contents, but the uid makes each table distinct, so only
        // this root's entry is removed.
        activeSettings.remove(settings);
        
        changeFlag = true;
    }

    private boolean isRegistered(FroqRoot root) {
        int i = roots.indexOf(root);
        return (i > -1);
    }

    protected void becomeActive(FroqRoot root, String activity) {
        if (!isRegistered(root)) {
            throw new Error("Root is not registered");
        }
        Hashtable<String, Object> settings = getSettingsForRoot(root);
        settings.put("activity", activity);
        // A new activity drops any progress left from the previous one.
        settings.remove("progress");

        // The check keeps the same table from appearing twice in activeSettings, which would
        // inflate activeCount.
        if (!activeSettings.contains(settings)) {
            activeSettings.add(settings);
        }
    }

    protected void setParent(FroqRoot root, FroqRoot parentRoot) {
        if (!isRegistered(root)) {
            throw new Error("Root is not registered");
        }
        
        // An unregistered parent gives no settings, so parentUid stays unset, though changeFlag is
        // still raised.
        Hashtable<String, Object> parentSettings = getSettingsForRoot(parentRoot);
        if (parentSettings != null) {
            Integer parentUid = (Integer)parentSettings.get("uid");    
            
            Hashtable<String, Object> settings = getSettingsForRoot(root);
            settings.put("parentUid", parentUid);
        
        }
        
        changeFlag = true;
    }
    
    
    protected void setState(FroqRoot root, FroqActivityState state) {
        if (!isRegistered(root)) {
            throw new Error("Root is not registered");
        }
        Hashtable<String, Object> settings = getSettingsForRoot(root);
        // Stores state.name(), so readers see a string rather than the state object.
        settings.put("state", state.name());
        settings.remove("progress");

        if (!activeSettings.contains(settings)) {
            activeSettings.add(settings);
        }
        changeFlag = true;
    }

    protected void setProgress(FroqRoot root, FroqActivityState state, float progress) {
        if (!isRegistered(root)) {
            // Unlike the overload without a state, this one ignores an unregistered root instead
            // of throwing, and it does not add the table to activeSettings.
            return;
        }
        Hashtable<String, Object> settings = getSettingsForRoot(root);
        settings.put("state", state.name());
        settings.put("progress", new Float(progress));

        changeFlag = true;
    }
    
    protected void setProgress(FroqRoot root, float progress) {
        if (!isRegistered(root)) {
            throw new Error("Root is not registered");
        }
        Hashtable<String, Object> settings = getSettingsForRoot(root);
        settings.put("progress", new Float(progress));
        changeFlag = true;
    }
    
    /*
     Connection
     */
    protected void removeConnectionInfo(FroqRoot root) {
        // Requires the root to be registered; the two-argument form with false ignores an unknown
        // root instead.
        removeConnectionInfo(root, true);
    }
    
    
    protected void removeConnectionInfo(FroqRoot root, boolean registrationRequired) {
        if (!isRegistered(root)) {
            if (!registrationRequired) {
                return;
            }
            throw new Error("Root is not registered");
        }
        Hashtable<String, Object> settings = getSettingsForRoot(root);
        settings.remove("connectionInfo");
        changeFlag = true;
        
    }
    
    protected void setConnectionInfo(FroqRoot root, String info) {
        if (!isRegistered(root)) {
            throw new Error("Root is not registered");
        }
        Hashtable<String, Object> settings = getSettingsForRoot(root);
        settings.put("connectionInfo", info);
        changeFlag = true;
        
    }
    
}
