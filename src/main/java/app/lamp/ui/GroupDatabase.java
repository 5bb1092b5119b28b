/*
 * Stores lamp groups, their scenes, paired lamps and per-scene lamp settings in a local SQLite
 * database reached through LampDatabaseHelper, and turns rows into Group, Scene and LampInfo
 * objects. Every write method opens a writable handle and runs its statements inside one
 * transaction. It returns 1 on success, or 0 after any exception, when the transaction is rolled
 * back; it then closes the handle. Readers open a readable handle, copy the cursor into a list and
 * close both. t_Group points at one current scene through s_ID, t_Scene and t_PairLamp rows belong
 * to a group through g_ID, and t_SceneLamp holds one row per scene and lamp pair. addScene and
 * addPairLamp fill that pair table from the same table of defaults, so a pair starts with the same
 * row whichever side was created second.
 */
package app.lamp.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.normevo.ble.lamp.R;

import java.util.ArrayList;
import java.util.List;

//自定义数据库操作类, 封装数据库各 表 的 增删改查 操作  
public final class GroupDatabase {
    
    /**
     * Source of every database handle; the methods ask it for a handle on each call rather than
     * keeping one in a field.
     */
    private LampDatabaseHelper dbHelper;
	  /**
	   * Used only by addGroup, to read the names of the three scenes that every new group starts
	   * with from string resources.
	   */
	  private Context context;
  
    /**
     * Keeps the context for resource lookups and builds the helper that the methods get their
     * handles from.
     */
    public GroupDatabase (Context c) {
    	  context = c;
        dbHelper = new LampDatabaseHelper(c);
    } 
    
    /****************************************************
     * 
     *  数据表  t_Group 操作
     *  
     *****************************************/
    //添加一个组（同时创建该组的默认场景）
    public final int addGroup(Group group){

        // 1 means committed; the catch block switches it to 0 when any statement throws, and the
        // finally block then discards all the work.
        int result = 1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
        	ContentValues cv = new ContentValues();
    	    cv.put("g_Name", group.name);
    	    cv.put("g_Img", group.img);
    	    // Placeholder, because the group row must exist before a scene can carry its g_ID; the
    	    // real current-scene id is written back once the first scene exists.
    	    cv.put("s_ID", 0);
    	    cv.put("g_Common", group.common);
    	    // lastID is the new group's row id and becomes g_ID of all three scenes inserted
    	    // below.
    	    long lastID = db.insert("[t_Group]", null, cv);
    	    
    	    String sceneName = context.getResources().getString(R.string.db_scene_name);
    	    ContentValues cv2 = new ContentValues();
    	    cv2.put("g_ID", (int) lastID);
    	    cv2.put("s_Name", sceneName);
    	    cv2.put("s_Img", 0);
    	    // This first scene is marked common (1) and becomes the group's current scene; the
    	    // other two get 0.
    	    cv2.put("s_Common", 1);
    	    long sceneID = db.insert("[t_Scene]", null, cv2);
			// Points the group at its first scene, e.g. group 7 whose first scene got id 21 ends
			// with s_ID 21 instead of the placeholder 0.
			db.execSQL("update [t_Group] set [s_ID]=? where [g_ID]=?", new Object[]{(int) sceneID, (int) lastID});	
				
    	    String sceneMagicName = context.getResources().getString(R.string.db_scene_magic);
    	    ContentValues cv3 = new ContentValues();
    	    cv3.put("g_ID", (int) lastID);
    	    cv3.put("s_Name", sceneMagicName);
    	    // The s_Img values 0 here and above, then 1 and 2, are the values that addPairLamp
    	    // switches on, so lamps paired into this group later get the case 0, 1 and 2 defaults
    	    // for these scenes.
    	    cv3.put("s_Img", 1);
    	    cv3.put("s_Common", 0);
    	    db.insert("[t_Scene]", null, cv3);
    	    
    	    String sceneReadName = context.getResources().getString(R.string.db_scene_read);
    	    ContentValues cv4 = new ContentValues();
    	    cv4.put("g_ID", (int) lastID);
    	    cv4.put("s_Name", sceneReadName);
    	    cv4.put("s_Img", 2);
    	    cv4.put("s_Common", 0);
    	    db.insert("[t_Scene]", null, cv4);
        	
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran; otherwise everything
            // since beginTransaction is discarded, e.g. a failing third scene insert also removes
            // the group row.
            db.endTransaction();
        }
        db.close();
        return result;
    }
    
    //修改组（isClear 时先清除所有组的常用标记）
    public final int updateGroup(Group group, boolean isClear){

        int result = 1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Clearing every group's flag first and then writing this group's own g_Common leaves
            // at most this group flagged when group.common is 1.
            if (isClear)
            {
            	db.execSQL("update [t_Group] set [g_Common]= 0");	
            }
            
            // Every column is overwritten, so group must carry all current values, for example one
            // read by getGroups, not just the changed ones; a g_ID that matches no row changes
            // nothing and still returns 1.
            db.execSQL("update [t_Group] set [g_Name]=?, [g_Img]=?, [s_ID]=?, [g_Common]=? where [g_ID]=?", new Object[]{group.name, group.img, group.sceneId, group.common, group.id});
            
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        } finally {
            db.endTransaction();
        }
        db.close();
        return result;
    }
    
    //删除组（包括所有相关联的 场景/设备）
    public final int deleteGroup(int groupID){
    	
        int result = 1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
        	Object[] element= new Object[]{groupID};
        	
        	// Must run before the t_PairLamp delete below, because its subquery finds the group's
        	// lamps through t_PairLamp; reversed, the group's t_SceneLamp rows would be left
        	// behind.
        	db.execSQL("delete from [t_SceneLamp] where [l_ID] in (select [l_ID] from [t_PairLamp] where [g_ID] = ?)", element);
        	db.execSQL("delete from [t_PairLamp] where [g_ID] = ?", element);
        	db.execSQL("delete from [t_Scene] where [g_ID] = ?", element);
        	db.execSQL("delete from [t_Group] where [g_ID] = ?", element);
        	
        	db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        } finally {
            db.endTransaction();
        }
        db.close();
        return result;
    }
    
    //查询所有组（常用组在前到后）
    public final ArrayList<Group> getGroups(){

    	ArrayList<Group> groups = new ArrayList<>();
    	
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	
    	// Common groups come first, then ascending g_ID within each block: groups 1 (common 0), 2
    	// (common 1) and 3 (common 0) are returned as 2, 1, 3.
    	String sql = "select * from [t_Group] order by [g_Common] DESC,[g_ID] ASC";
    	Cursor cursor = db.rawQuery(sql, null);
    	 
    	// An empty table gives an empty list, never null.
    	while (cursor.moveToNext())
	    {
    		Group group = new Group();
	    	group.id = cursor.getInt(cursor.getColumnIndex("g_ID"));
	    	group.name = cursor.getString(cursor.getColumnIndex("g_Name"));
	    	group.img = cursor.getInt(cursor.getColumnIndex("g_Img"));
	    	group.sceneId = cursor.getInt(cursor.getColumnIndex("s_ID"));
	    	group.common = cursor.getInt(cursor.getColumnIndex("g_Common"));
	    	
	    	groups.add(group);
	    }
	    cursor.close();
	    
	    db.close();
        
        return groups;
    }
    
    /****************************************************
     * 
     *  数据表  t_Scene 操作
     *  
     *****************************************/
    //添加一个场景（注意：接口调用时必须指定所属的 组ID）
    public final int addScene(Scene scene){
    	
    	//获取组底下的所有灯
    	SQLiteDatabase db1 = dbHelper.getReadableDatabase();
    	// The lamps are read before the transaction starts, so the new scene gets one t_SceneLamp
    	// row for each lamp already paired into scene.groupId; a group with no lamps gets just the
    	// scene row.
    	String sql1 = "select [l_ID],[l_Type] from [t_PairLamp] where [g_ID] = ?"; 
    	Cursor cursor = db1.rawQuery(sql1, new String[]{String.valueOf(scene.groupId)});
    	List<LampInfo> lamps = new ArrayList<>();
    	
    	while (cursor.moveToNext())
	    {
    		LampInfo lamp = new LampInfo();
    		lamp.lampId = cursor.getInt(cursor.getColumnIndex("l_ID"));
	    	lamp.type = cursor.getInt(cursor.getColumnIndex("l_Type"));
	    	lamps.add(lamp);
	    }
	    cursor.close();

        int result = 1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
        	ContentValues cv = new ContentValues();
    	    cv.put("g_ID", scene.groupId);
    	    cv.put("s_Name", scene.name);
    	    cv.put("s_Img", scene.img);
    	    // Only g_ID, s_Name and s_Img are set here; s_Common is not written, and updateScene
    	    // is what marks a scene common.
    	    long lastID = db.insert("[t_Scene]", null, cv);
    	    
    	    //预先为场景配置上默认参数
    	    Object[] element;
    	    // Each row is 22 positional values in the table's column order: the new scene id, the
    	    // lamp id, then defaults chosen by the scene's s_Img and the lamp's l_Type.
    	    for(int i = 0; i < lamps.size(); i++){
    	    	LampInfo lamp = lamps.get(i);
    	    	// s_Img values 0 to 4 have their own defaults, and for most of them a type 0 lamp
    	    	// gets a different row from every other type; any other s_Img takes the default
    	    	// branch.
    	    	switch (scene.img)
	    		{
	    		    case 0:
	    		 	   if (lamp.type == 0)
	    		 	   {
	    		 		  element= new Object[]{(int) lastID, lamp.lampId, 1, 0, 0, 15, 15, 0, 0, 0, 255, "", "", -1, "", -1, -1, -1, "", -1, -1, 1};
	    		 	   }
	    		 	   else
	    		 	   {
	    		 		  element= new Object[]{(int) lastID, lamp.lampId, 1, 0, 0, 255, 0, 0, 0, 0, 255, "", "", -1, "", -1, -1, -1, "", -1, -1, 1};
	    		 	   }
	    		 	   // The same insert closes every branch, so adding or removing a t_SceneLamp
	    		 	   // column means changing the placeholder count and every value array
	    		 	   // together, here and in addPairLamp.
	    		 	   db.execSQL("insert into [t_SceneLamp] values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", element);
	    			   break;
	    		 	case 1:
	    		 	   if (lamp.type == 0)
	    			   {
	    			 	  element= new Object[]{(int) lastID, lamp.lampId, 1, 0, 0, 15, 0, -1, -1, -1, 0, "", "", -1, "", -1, -1, -1, "", -1, -1, 1};
	    			   }
	    			   else
	    			   {
	    			 	  // The only row in this method that sets the fifth value to 1 and fills
	    			 	  // the two string positions; the strings are stored exactly as given.
	    			 	  element= new Object[]{(int) lastID, lamp.lampId, 1, 0, 1, -1, -1, -1, -1, -1, 0, "1280000000FF00FF00000000FF0000FF00FA", "FFFFFFFF", -1, "", -1, -1, -1, "", -1, -1, 1};
	    			   }
    				   db.execSQL("insert into [t_SceneLamp] values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", element);  
	             	   break;
	    		 	case 2://阅读
	    		 	   if (lamp.type == 0)
	    			   {
	    			 	  element= new Object[]{(int) lastID, lamp.lampId, 1, 0, 0, 10, 15, 0, 0, 0, 0, "", "", -1, "", -1, -1, -1, "", -1, -1, 1};
	    			   }
	    			   else
	    			   {
	    			 	  element= new Object[]{(int) lastID, lamp.lampId, 1, 0, 0, 220, 0, 0, 0, 0, 0, "", "", -1, "", -1, -1, -1, "", -1, -1, 1};
	    			   }
    				   db.execSQL("insert into [t_SceneLamp] values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", element);  
	             	   break;
	    		 	case 3:
	    		 	   // For s_Img 3 the choice is three-way: type 0, types 2 and 3, and every
	    		 	   // other type including 1; e.g. a type 2 lamp gets 160 in the eleventh
	    		 	   // position where a type 1 lamp gets 30.
	    		 	   switch (lamp.type)
	    		 	   {
	    		 		   case 0:
	    		 			  element= new Object[]{(int) lastID, lamp.lampId, 1, 0, 0, 3, 0, -1, -1, -1, 0, "", "", -1, "", -1, -1, -1, "", -1, -1, 1};
	    		 			  break;
	    		 		   case 2:
	    		 		   case 3:
	    		 		      element= new Object[]{(int) lastID, lamp.lampId, 1, 0, 0, 0, -1, 0, 6, 255, 160, "", "", -1, "", -1, -1, -1, "", -1, -1, 1};
	    		 			  break;
	    		 		   default:
	    		 			  element= new Object[]{(int) lastID, lamp.lampId, 1, 0, 0, 0, -1, 0, 6, 255, 30, "", "", -1, "", -1, -1, -1, "", -1, -1, 1};
	    		 			  break;
	    		 	   }
	    			   db.execSQL("insert into [t_SceneLamp] values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", element);  
	             	   break;
	    		 	case 4:
	    		 	   if (lamp.type == 0)
	    			   {
	    			 	  element= new Object[]{(int) lastID, lamp.lampId, 1, 0, 0, 2, 0, 0, 0, 0, 0, "", "", -1, "", -1, -1, -1, "", -1, -1, 1};
	    			   }
	    			   else
	    			   {
	    				   element= new Object[]{(int) lastID, lamp.lampId, 1, 0, 0, 0, 0, 255, 0, 239, 18, "", "", -1, "", -1, -1, -1, "", -1, -1, 1};
	    			   }
    				   db.execSQL("insert into [t_SceneLamp] values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", element);  
	             	   break;
	    		 	default:
	    		 	   // Unknown s_Img values get -1 in positions three to ten whatever the lamp
	    		 	   // type, with 0 in the eleventh and 1 in the last, the last being 1 in every
	    		 	   // branch.
	    		 	   element= new Object[]{(int) lastID, lamp.lampId, -1, -1, -1, -1, -1, -1, -1, -1, 0, "", "", -1, "", -1, -1, -1, "", -1, -1, 1};
	    		 	   db.execSQL("insert into [t_SceneLamp] values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", element);  
	             	   break;
	    		}
    	    }
    	    
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        } finally {
            db.endTransaction();
        }
        db.close();
        return result;
    }
    
    //修改场景（isClear 时先清除组内场景的常用标记，并设为组的当前场景）
    public final int updateScene(Scene scene, boolean isClear){

        int result = 1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {	
	       if (isClear)
	       {
	    	   // Resets s_Common for every scene of scene.groupId and makes this scene the group's
	    	   // current one; the update below then writes this scene's own s_Common, so passing 1
	    	   // leaves it the only common scene in the group.
	    	   db.execSQL("update [t_Scene] set [s_Common]= 0 where [g_ID] = ?", new Object[]{scene.groupId});
		       db.execSQL("update [t_Group] set [s_ID] = ? where [g_ID] = ?", new Object[]{scene.id, scene.groupId});
		   }
	       // Changing s_Img here leaves the existing t_SceneLamp rows as they are; the per-img
	       // defaults are applied only when rows are created in addScene or addPairLamp.
	       db.execSQL("update [t_Scene] set [s_Name]=?, [s_Img]=?, [s_Common]=? where [s_ID]=?", new Object[]{scene.name, scene.img, scene.common, scene.id});
	                  
           db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        } finally {
            db.endTransaction();
        }
        db.close();
        return result;
    }
    
    //删除场景
    public final int deleteScene(int sceneID){
    	
        int result = 1;
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {	
        	// The scene's t_SceneLamp rows go first, then the scene row, in one transaction, so a
        	// failure keeps both.
        	db.execSQL("delete from [t_SceneLamp] where [s_ID] = ?", new Object[]{sceneID});
       	    db.execSQL("delete from [t_Scene]where [s_ID] = ?", new Object[]{sceneID});
           
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        } finally {
            db.endTransaction();
        }
        db.close();
        return result;
    }
    
    //查询组的所有场景
    public final ArrayList<Scene> getScenes(int groupID){

    	ArrayList<Scene> scenes = new ArrayList<>();
    	
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	// Same ordering as getGroups: common scenes first, then by s_ID; groupID is bound as a
    	// string argument, as rawQuery takes only strings.
    	String sql = "select * from [t_Scene] where [g_ID] = ? order by [s_Common] DESC,[s_ID] ASC"; 
    	Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(groupID)});
    	 
    	while (cursor.moveToNext())
	    {
    		Scene scene = new Scene();
    		scene.id = cursor.getInt(cursor.getColumnIndex("s_ID"));
    		scene.groupId = cursor.getInt(cursor.getColumnIndex("g_ID"));
	    	scene.name = cursor.getString(cursor.getColumnIndex("s_Name"));
	    	scene.img = cursor.getInt(cursor.getColumnIndex("s_Img"));
	    	scene.common = cursor.getInt(cursor.getColumnIndex("s_Common"));
	    	
	    	scenes.add(scene);
	    }
	    cursor.close();
	    
	    db.close();
        
        return scenes;
    }
    
    /******************************************
     * 
     *   数据表  t_PairLamp 操作
     *  
     *****************************************/  
    //添加一个灯
    public final int addPairLamp(LampInfo lamp){

    	//获取组底下的所有场景
    	SQLiteDatabase db1 = dbHelper.getReadableDatabase();
    	// Mirrors addScene from the lamp side: the group's scenes are read first so the new lamp
    	// gets one t_SceneLamp row per existing scene, e.g. three rows for a group fresh from
    	// addGroup with s_Img 0, 1 and 2.
    	String sql1 = "select [s_ID],[s_Img] from [t_Scene] where [g_ID] = ?"; 
    	Cursor cursor = db1.rawQuery(sql1, new String[]{String.valueOf(lamp.groupId)});
    	List<Scene> scenes = new ArrayList<>();
    	
    	while (cursor.moveToNext())
	    {
    		Scene scene = new Scene();
    		scene.id = cursor.getInt(cursor.getColumnIndex("s_ID"));
	    	scene.img = cursor.getInt(cursor.getColumnIndex("s_Img"));
	    	scenes.add(scene);
	    }
	    cursor.close();
    	    
        int result = 1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
        	ContentValues cv = new ContentValues();
    	    cv.put("g_ID", lamp.groupId);
    	    cv.put("l_Mac", lamp.mac);
    	    cv.put("l_Name", lamp.name);
    	    cv.put("l_Firm", lamp.firm);
    	    cv.put("l_Type", lamp.type);
    	    // lastID is the new lamp's row id and becomes the lamp id of every t_SceneLamp row
    	    // below.
    	    long lastID = db.insert("[t_PairLamp]", null, cv);
            
          //预先为设备配置上默认参数
    	    Object[] element;
    	    for(int i = 0; i < scenes.size(); i++){
    	    	Scene scene = scenes.get(i);
    	    	// Only s_ID and s_Img were loaded into each Scene above, which is all this switch
    	    	// and the value arrays need.
    	    	switch (scene.img)
	    		{
	    		    case 0:
	    		 	   if (lamp.type == 0)
	    		 	   {
	    		 		  element= new Object[]{scene.id, (int) lastID, 1, 0, 0, 15, 15, 0, 0, 0, 255, "", "", -1, "", -1, -1, -1, "", -1, -1, 1};
	    		 	   }
	    		 	   else
	    		 	   {
	    		 		  element= new Object[]{scene.id, (int) lastID, 1, 0, 0, 255, 0, 0, 0, 0, 255, "", "", -1, "", -1, -1, -1, "", -1, -1, 1};
	    		 	   }
	    		 	   db.execSQL("insert into [t_SceneLamp] values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", element);
	    			   break;
	    		 	case 1:
	    		 	   if (lamp.type == 0)
	    			   {
	    			 	  element= new Object[]{scene.id, (int) lastID, 1, 0, 0, 15, 0, -1, -1, -1, 0, "", "", -1, "", -1, -1, -1, "", -1, -1, 1};
	    			   }
	    			   else
	    			   {
	    			 	  element= new Object[]{scene.id, (int) lastID, 1, 0, 1, -1, -1, -1, -1, -1, 0, "1280000000FF00FF00000000FF0000FF00FA", "FFFFFFFF", -1, "", -1, -1, -1, "", -1, -1, 1};
	    			   }
    				   db.execSQL("insert into [t_SceneLamp] values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", element);  
	             	   break;
	    		 	case 2://阅读
	    		 	   if (lamp.type == 0)
	    			   {
	    			 	  element= new Object[]{scene.id, (int) lastID, 1, 0, 0, 10, 15, 0, 0, 0, 0, "", "", -1, "", -1, -1, -1, "", -1, -1, 1};
	    			   }
	    			   else
	    			   {
	    			 	  element= new Object[]{scene.id, (int) lastID, 1, 0, 0, 220, 0, 0, 0, 0, 0, "", "", -1, "", -1, -1, -1, "", -1, -1, 1};
	    			   }
    				   db.execSQL("insert into [t_SceneLamp] values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", element);  
	             	   break;
	    		 	case 3:
	    		 	   switch (lamp.type)
	    		 	   {
	    		 		   case 0:
	    		 			  element= new Object[]{scene.id, (int) lastID, 1, 0, 0, 3, 0, -1, -1, -1, 0, "", "", -1, "", -1, -1, -1, "", -1, -1, 1};
	    		 			  break;
	    		 		   case 2:
	    		 		   case 3:
	    		 		      element= new Object[]{scene.id, (int) lastID, 1, 0, 0, 0, -1, 0, 6, 255, 160, "", "", -1, "", -1, -1, -1, "", -1, -1, 1};
	    		 			  break;
	    		 		   default:
	    		 			  element= new Object[]{scene.id, (int) lastID, 1, 0, 0, 0, -1, 0, 6, 255, 30, "", "", -1, "", -1, -1, -1, "", -1, -1, 1};
	    		 			  break;
	    		 	   }
	    			   db.execSQL("insert into [t_SceneLamp] values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", element);  
	             	   break;
	    		 	case 4:
	    		 	   if (lamp.type == 0)
	    			   {
	    			 	  element= new Object[]{scene.id, (int) lastID, 1, 0, 0, 2, 0, 0, 0, 0, 0, "", "", -1, "", -1, -1, -1, "", -1, -1, 1};
	    			   }
	    			   else
	    			   {
	    				   element= new Object[]{scene.id, (int) lastID, 1, 0, 0, 0, 0, 255, 0, 239, 18, "", "", -1, "", -1, -1, -1, "", -1, -1, 1};
	    			   }
    				   db.execSQL("insert into [t_SceneLamp] values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", element);  
	             	   break;
	    		 	default:
	    		 	   element= new Object[]{scene.id, (int) lastID, -1, -1, -1, -1, -1, -1, -1, -1, 0, "", "", -1, "", -1, -1, -1, "", -1, -1, 1};
	    		 	   db.execSQL("insert into [t_SceneLamp] values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", element);  
	             	   break;
	    		}
    	    }
    	    
          db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        } finally {
            db.endTransaction();
        }
        db.close();
        return result;
    }
    
    //删除一个灯
    public final int deletePairLamp(int lampID){
    	
        int result = 1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
        	Object[] element= new Object[]{lampID};
        	
        	// Removes the lamp from its group and from every scene it was configured for, both
        	// within one transaction.
        	db.execSQL("delete from [t_PairLamp] where [l_ID] = ?", element);
        	db.execSQL("delete from [t_SceneLamp] where [l_ID] = ?", element);
        	
        	db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        } finally {
            db.endTransaction();
        }
        db.close();
        return result;
    }
    
    //查询已配对灯的MAC地址（参数为空时查询所有灯）
    public final List<String> getPairLampMacs(String mac){
    	
    	List<String> macs = new ArrayList<>();
    	
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	Cursor cursor;
    	
    	// mac must not be null, since isEmpty is called on it; an empty string lists every paired
    	// MAC, and anything else is matched exactly, so an empty result means that MAC is not
    	// paired.
    	if (mac.isEmpty())
    	{
    		String sql = "select [l_Mac] from [t_PairLamp]"; 
        	cursor = db.rawQuery(sql, null);
    	}
    	else
    	{
    		String sql = "select [l_Mac] from [t_PairLamp] where [l_Mac] = ?"; 
        	cursor = db.rawQuery(sql, new String[]{mac});
    	}
    	
    	while (cursor.moveToNext())
	    {
	    	// Column 0 is l_Mac, the only column selected; equal MACs stored in several rows come
	    	// back once per row.
	    	macs.add(cursor.getString(0));
	    }
	    cursor.close();
	    
	    db.close();
        
        return macs;
    }
     
    //统计一个组底下的灯数（groupID 为 -1 时统计所有灯）
    public final int countPairLamps(int groupID)
    {
    	
    	int count = 0;
    	
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	Cursor cursor;
    	
    	// -1 means all groups; any other value, even one that names no group, just counts the
    	// matching rows.
    	if (groupID == -1)
    	{
    		String sql = "select count(l_ID) as [count] from [t_PairLamp]"; 
        	cursor = db.rawQuery(sql, null);
    	}
    	else
    	{
    		String sql = "select count(l_ID) as [count] from [t_PairLamp] where [g_ID] = ?"; 
    		cursor = db.rawQuery(sql, new String[]{String.valueOf(groupID)});
    	}
    	
    	// A count query returns exactly one row, so the loop runs once, and a group with no lamps
    	// yields 0.
    	while (cursor.moveToNext())
	    {
    		count = cursor.getInt(cursor.getColumnIndex("count"));
	    }
	    cursor.close();
	    
	    db.close();
    	
    	return count;
    }
    
    /****************************************************
     * 
     *  数据表  t_SceneLamp 操作
     *  
     *****************************************/
    //修改灯名称及灯在场景中是否工作
    public final int updateSceneLampUsage(boolean isGlobal, LampInfo info){
    	
        int result = 1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {	
	       // The name is stored only in t_PairLamp, so a global rename shows in every scene of
	       // that lamp, while isUsed below is stored per scene and lamp pair.
	       if (isGlobal)//是否要同步更新 t_PairLamp 表
	       {
	    	   db.execSQL("update [t_PairLamp] set [l_Name]= ? where [l_ID] = ?", new Object[]{info.name, info.lampId});
		   }
	       // Only the row for info.sceneId and info.lampId changes, so both ids must be set in
	       // info.
	       db.execSQL("update [t_SceneLamp] set [isUsed] = ? where [s_ID] = ? and [l_ID] = ?", new Object[]{info.isUsed, info.sceneId, info.lampId});
	                  
           db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        } finally {
            db.endTransaction();
        }
        db.close();
        return result;
    }
    
    //修改t_SceneLamp表的灯信息
    public final int updateSceneLampState(LampInfo info){

        int result = 1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {	
    	    ContentValues values = new ContentValues();
		    // ColorType is always written; the switch adds only the columns of that mode, so the
		    // other mode's columns keep their stored values, and a colorType other than 0 or 1
		    // updates ColorType alone.
		    values.put("ColorType", info.colorType);
	 	    
		    switch (info.colorType)
		 	    {
		 	 	   case 0:
		 		      values.put("isOpen", info.isOpen);
		 		      values.put("isOpenDelay", info.isOpenDelay);
		 		      values.put("brightness", info.brightness);
		 		      values.put("color", info.color);
		 		      values.put("green", info.green);
		 		      values.put("blue", info.blue);
		 		      values.put("red", info.red);
		 		      values.put("RGBProcess", info.rgbProcess);
		 		    break;
		 	 	   case 1:
		 		      values.put("change", info.change);
		 		      values.put("changeprocess", info.changeProcess);
		 		    break;
		 	    }
		    
		    // The returned row count is not checked, so a scene and lamp pair with no row still
		    // returns 1.
		    db.update("[t_SceneLamp]", values, " [s_ID]=? and [l_ID]=?", new String[]{String.valueOf(info.sceneId), String.valueOf(info.lampId)});
           
           db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        } finally {
            db.endTransaction();
        }
        db.close();
        return result;
    }
    
    //修改t_SceneLamp表的灯的定时功能
    public final int updateSceneLampTime(LampInfo info){

        int result = 1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {	
    	    ContentValues values = new ContentValues();
		    // All eight timer columns are written together, so info must hold both the open and
		    // close settings even when only one of them changed.
		    values.put("time_Open", info.timeOpen);
		    values.put("time_OpenTime", info.timeOpenTime);
		    values.put("time_OpenRepeat", info.timeOpenRepeat);
		    values.put("time_OpenDelay", info.timeOpenDelay);
		    values.put("time_Close", info.timeClose);
		    values.put("time_CloseTime", info.timeCloseTime);
		    values.put("time_CloseRepeat", info.timeCloseRepeat);
		    values.put("time_CloseDelay", info.timeCloseDelay);
        
		    db.update("[t_SceneLamp]", values, " [s_ID]=? and [l_ID]=?", new String[]{String.valueOf(info.sceneId), String.valueOf(info.lampId)});
           
           db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        } finally {
            db.endTransaction();
        }
        db.close();
        return result;
    }
            
    //查询属于场景的灯信息（lampID 为 -1 时查询场景内所有灯）
    public final ArrayList<LampInfo> getSceneLamps(int lampID, int sceneID){

    	ArrayList<LampInfo> sceneLamps = new ArrayList<>();
    	
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	Cursor cursor;
    	// An explicit lampID returns only the rows for that one scene and lamp pair; -1 returns
    	// every lamp of the scene.
    	if (lampID != -1)
    	{
    		// The inner join on l_ID pulls g_ID, l_Mac, l_Name, l_Firm and l_Type from t_PairLamp;
    		// a t_SceneLamp row whose lamp has no t_PairLamp row is not returned.
    		String sql = "select a.*,b.[g_ID],b.[l_Mac],b.[l_Name],b.[l_Firm],b.[l_Type] from [t_SceneLamp] a, [t_PairLamp] b where a.[l_ID] = b.[l_ID] and a.[l_ID] = ? and a.[s_ID] = ?"; 
    		cursor = db.rawQuery(sql, new String[]{String.valueOf(lampID), String.valueOf(sceneID)});
    	}
    	else
    	{
    		String sql = "select a.*,b.[g_ID],b.[l_Mac],b.[l_Name],b.[l_Firm],b.[l_Type] from [t_SceneLamp] a, [t_PairLamp] b where a.[l_ID] = b.[l_ID] and  a.[s_ID] = ?"; 
        	cursor = db.rawQuery(sql, new String[]{String.valueOf(sceneID)});
    	}
    	 
    	while (cursor.moveToNext())
	    {
    		LampInfo info = new LampInfo();
	    	// l_ID and s_ID are read from the t_SceneLamp columns of a.*, and the five lamp fields
	    	// after them from the t_PairLamp columns selected by name.
	    	info.lampId = cursor.getInt(cursor.getColumnIndex("l_ID"));
	    	info.groupId = cursor.getInt(cursor.getColumnIndex("g_ID"));
	    	info.sceneId = cursor.getInt(cursor.getColumnIndex("s_ID"));
	    	info.mac = cursor.getString(cursor.getColumnIndex("l_Mac"));
	    	info.name = cursor.getString(cursor.getColumnIndex("l_Name"));
	    	info.firm = cursor.getInt(cursor.getColumnIndex("l_Firm"));
	    	info.type = cursor.getInt(cursor.getColumnIndex("l_Type"));
	    	// These column names must match the ones written by updateSceneLampState,
	    	// updateSceneLampTime and updateSceneLampUsage, since this method reads back what
	    	// those methods store.
	    	info.isOpen = cursor.getInt(cursor.getColumnIndex("isOpen"));
	    	info.isOpenDelay = cursor.getInt(cursor.getColumnIndex("isOpenDelay"));
	    	info.colorType = cursor.getInt(cursor.getColumnIndex("ColorType"));
	    	info.brightness = cursor.getInt(cursor.getColumnIndex("brightness"));
	    	info.color = cursor.getInt(cursor.getColumnIndex("color"));
	    	info.green = cursor.getInt(cursor.getColumnIndex("green"));
	    	info.blue = cursor.getInt(cursor.getColumnIndex("blue"));
	    	info.red = cursor.getInt(cursor.getColumnIndex("red"));
	    	info.rgbProcess = cursor.getInt(cursor.getColumnIndex("RGBProcess"));
	    	info.change = cursor.getString(cursor.getColumnIndex("change"));
	    	info.changeProcess = cursor.getString(cursor.getColumnIndex("changeprocess"));
	    	info.timeOpen = cursor.getInt(cursor.getColumnIndex("time_Open"));
	    	info.timeOpenTime = cursor.getString(cursor.getColumnIndex("time_OpenTime"));
	    	info.timeOpenRepeat = cursor.getInt(cursor.getColumnIndex("time_OpenRepeat"));
	    	info.timeOpenDelay = cursor.getInt(cursor.getColumnIndex("time_OpenDelay"));
	    	info.timeClose = cursor.getInt(cursor.getColumnIndex("time_Close"));
	    	info.timeCloseTime = cursor.getString(cursor.getColumnIndex("time_CloseTime"));
	    	info.timeCloseRepeat = cursor.getInt(cursor.getColumnIndex("time_CloseRepeat"));
	    	info.timeCloseDelay = cursor.getInt(cursor.getColumnIndex("time_CloseDelay"));
	    	info.isUsed = cursor.getInt(cursor.getColumnIndex("isUsed"));

	    	sceneLamps.add(info);
	    }
	    cursor.close();
	    
	    db.close();
        
        return sceneLamps;
    }
    
}
