/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome through local broadcasts. Progress is kept as a PlaylistStatus in a volatile field
 * and in private shared preferences, so readStatus and the is-helpers can query it from outside.
 * Expand and save both work on the static currentPlaylist, so a successful load or a call to
 * setCurrentPlaylist must come first. A cancel intent is caught in onStartCommand on the main
 * thread, and the worker checks the flags it sets once loading or expanding finishes.
 */
package com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600416677_709fd0ed23_PlaylistManager extends IntentService {
private LocalBroadcastManager broadcastManager;
/**
 * Static, so the playlist outlives each service instance; the IntentService may be destroyed once
 * its queue empties, and later expand or save intents still read it.
 */
private static Playlist currentPlaylist;
/**
 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
 * on the worker thread, and both touch these fields.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
/**
 * Holds the loader for both loading and saving; savePlaylist replaces it, so a later cancel
 * targets whichever operation ran last.
 */
private volatile Playlist.PlaylistLoader loader;
/**
 * Set only by a cancel intent and never cleared on this instance; checked after a load and before
 * an expand.
 */
private volatile boolean cancelled;
private volatile Playlist.PlaylistExpander expander;
static final String FILENAME_EXTRA="com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.FILENAME";
private static final String FILES_RES_ID_EXTRA="com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.FILES_RES_ID";
private static final String TITLES_RES_ID_EXTRA="com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.TITLES_RES_ID";
private static final String DESCRIPTIONS_RES_ID_EXTRA="com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
private static final String TRACK_TYPES_RES_ID_EXTRA="com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
private static final String SAVE_AFTER_EXPANDING_EXTRA="com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
private static final String PREFS_NAME="com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.Audioplayer_1600416677_709fd0ed23.PlaylistManager";
private static final String LOAD_ACTION="com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.Audioplayer_1600416677_709fd0ed23.PlaylistManager.action.LOAD";
private static final String MAX_AGE_EXTRA="com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
private static final String STATUS_KEY="STATUS";

public Audioplayer_1600416677_709fd0ed23_PlaylistManager(){
super("Audioplayer_1600416677_709fd0ed23_PlaylistManager");
}

public static String getPackagePrefix(){
return PREFS_NAME+".";
}

static Intent createLoadIntent(final Context context,final String fileName){
final Intent intent=new Intent(LOAD_ACTION,null,context,Audioplayer_1600416677_709fd0ed23_PlaylistManager.class);
intent.putExtra(FILENAME_EXTRA,fileName);
// A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAge > 0, so a file
// of any age is accepted; without this extra the load would default to one day.
intent.putExtra(MAX_AGE_EXTRA,0L);
return intent;
}

static Playlist getCurrentPlaylist(){
return currentPlaylist;
}

/**
 * Returns UNKNOWN when nothing has been saved yet; valueOf throws IllegalArgumentException if the
 * stored string is not a constant name.
 */
static PlaylistStatus readStatus(final ContextWrapper wrapper){
PlaylistStatus result=PlaylistStatus.UNKNOWN;
final SharedPreferences prefs=wrapper.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
if(prefs!=null&&prefs.contains(STATUS_KEY)){
result=PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,PlaylistStatus.UNKNOWN.name()));
}
return result;
}

/**
 * Updates the field used in broadcast extras and the preference read by readStatus.
 */
private void setStatus(final PlaylistStatus newStatus){
this.status=newStatus;
saveStatus(STATUS_KEY,newStatus);
}

private void saveStatus(final String key,final PlaylistStatus value){
final SharedPreferences prefs=this.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
SharedPreferences.Editor editor=null;
if(prefs!=null){
editor=prefs.edit();
}
if(editor!=null){
editor.putString(key,value.name());
// commit writes synchronously, so a readStatus call made right after setStatus returns sets the
// new value.
editor.commit();
}
}

static boolean isExpanding(final ContextWrapper wrapper){
return Audioplayer_1600416677_709fd0ed23_PlaylistManager.readStatus(wrapper)==PlaylistStatus.EXPANDING;
}

static boolean isLoadingOrExpanding(final ContextWrapper wrapper){
final PlaylistStatus current=Audioplayer_1600416677_709fd0ed23_PlaylistManager.readStatus(wrapper);
return current==PlaylistStatus.LOADING||current==PlaylistStatus.EXPANDING;
}

static boolean isSavingOrExpanding(final ContextWrapper wrapper){
final PlaylistStatus current=Audioplayer_1600416677_709fd0ed23_PlaylistManager.readStatus(wrapper);
return current==PlaylistStatus.SAVING||current==PlaylistStatus.EXPANDING;
}

@Override 
public void onCreate(){
super.onCreate();
// Every broadcast method uses this instance, so onCreate must run before any intent is handled.
this.broadcastManager=LocalBroadcastManager.getInstance(this);
}

@Override 
protected void onHandleIntent(final Intent intent){
if(intent!=null){
final String action=intent.getAction();
Intent expandedIntent=null;
if(LOAD_ACTION.equals(action)){
this.setStatus(PlaylistStatus.LOADING);
final String fileName=intent.getStringExtra(FILENAME_EXTRA);
// Defaults to one day when the intent has no max-age extra.
final long maxAge=intent.getLongExtra(MAX_AGE_EXTRA,DateUtils.DAY_IN_MILLIS);
if(fileName==null||"".equals(fileName)){
this.setStatus(PlaylistStatus.ERROR_LOADING);
this.broadcastError(fileName,null);
}else{
final Playlist playlist=this.loadPlaylist(fileName,maxAge);
// Cancellation is tested before the null check, so a cancelled load reports CANCELLED_LOADING
// rather than whatever status loadPlaylist left; a cancelled expander left over from an earlier
// expand on this instance also counts.
if(this.cancelled||this.loader!=null&&this.loader.isCancelled()||this.expander!=null&&this.expander.isCancelled()){
this.setStatus(PlaylistStatus.CANCELLED_LOADING);
this.broadcastError(fileName,null);
}else if(playlist==null){
final Intent notLoadedIntent=new Intent();
notLoadedIntent.setAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.Audioplayer_1600416677_709fd0ed23.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
notLoadedIntent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.STATUS",this.status.name());
notLoadedIntent.putExtra(FILENAME_EXTRA,fileName);
this.broadcastManager.sendBroadcast(notLoadedIntent);
}else{
if(playlist!=null){
final Intent loadedIntent=new Intent();
loadedIntent.setAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.Audioplayer_1600416677_709fd0ed23.PlaylistManager.broadcast.PLAYLIST_LOADED");
loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
// Stored before the broadcast, so receivers calling getCurrentPlaylist already see the new
// playlist.
Audioplayer_1600416677_709fd0ed23_PlaylistManager.currentPlaylist=playlist;
loadedIntent.putExtra(FILENAME_EXTRA,fileName);
loadedIntent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
this.broadcastManager.sendBroadcast(loadedIntent);
}
}
}
}else if("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.Audioplayer_1600416677_709fd0ed23.PlaylistManager.action.EXPAND".equals(action)){
this.setStatus(PlaylistStatus.EXPANDING);
Playlist expanded=null;
// The expand source is whatever load or setCurrentPlaylist last stored.
final Playlist source=Audioplayer_1600416677_709fd0ed23_PlaylistManager.currentPlaylist;
if(source!=null){
final String playlistId=source.id;
// All four array resource ids are needed; a missing extra defaults to 0, for which getStringArray
// throws Resources.NotFoundException.
final int filesResId=intent.getIntExtra(FILES_RES_ID_EXTRA,0);
final int titlesResId=intent.getIntExtra(TITLES_RES_ID_EXTRA,0);
final int descriptionsResId=intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA,0);
final int trackTypesResId=intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA,0);
final String fileName=intent.getStringExtra(FILENAME_EXTRA);
boolean saveAfterExpanding=false;
// A null file name also passes this test, and the later savePlaylist then ends with ERROR_SAVING.
if(!"".equals(fileName)){
saveAfterExpanding=intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,false);
}
if(this.cancelled){
this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
this.broadcastError(null,source.id);
}else if(source!=null){
final Resources resources=this.getResources();
if(resources!=null){
this.expander=new Playlist.PlaylistExpander(source.id,source.name);
if(this.expander!=null){
final String[] files=resources.getStringArray(filesResId);
final String[] titles=resources.getStringArray(titlesResId);
final String[] descriptions=resources.getStringArray(descriptionsResId);
final String[] trackTypes=resources.getStringArray(trackTypesResId);
// The metadata is copied from the source, so the expanded playlist keeps its description, artwork,
// author and version.
this.expander.description=source.description;
this.expander.artwork=source.artwork;
this.expander.author=source.author;
this.expander.version=source.version;
expanded=this.expander.expand(files,titles,descriptions,trackTypes).toPlaylist();
}
}
}
// Cancelling during expansion takes precedence over any result the expander returned.
if(this.expander!=null&&this.expander.isCancelled()){
this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
this.broadcastError(null,playlistId);
}else if(expanded!=null){
this.setStatus(PlaylistStatus.EXPANDED);
// AudioService is told about the source playlist, not the expanded one.
AudioService.onPlaylistExpanded(source);
if(expanded!=null){
expandedIntent=new Intent();
expandedIntent.setAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.Audioplayer_1600416677_709fd0ed23.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
Audioplayer_1600416677_709fd0ed23_PlaylistManager.currentPlaylist=expanded;
expandedIntent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.PLAYLIST_ID",expanded.id);
this.broadcastManager.sendBroadcast(expandedIntent);
}
// Saving comes after the expanded broadcast, so status moves EXPANDED, then SAVING, then SAVED or
// ERROR_SAVING.
if(saveAfterExpanding){
this.savePlaylist(expanded,fileName);
}
}else{
this.setStatus(PlaylistStatus.ERROR_EXPANDING);
this.broadcastError(null,playlistId);
}
}else{
// No playlist had been loaded, so the error carries neither a file name nor a playlist id.
this.setStatus(PlaylistStatus.ERROR_EXPANDING);
this.broadcastError(null,null);
}
}else if("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.Audioplayer_1600416677_709fd0ed23.PlaylistManager.action.SAVE".equals(action)){
this.setStatus(PlaylistStatus.SAVING);
final String fileName=intent.getStringExtra(FILENAME_EXTRA);
// Saves whatever playlist is current; if none exists, savePlaylist reports ERROR_SAVING.
this.savePlaylist(Audioplayer_1600416677_709fd0ed23_PlaylistManager.currentPlaylist,fileName);
}else if("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.Audioplayer_1600416677_709fd0ed23.PlaylistManager.action.CANCEL".equals(action));
}
}

/**
 * Returns the playlist only when the loader neither cancelled nor failed and the file is within
 * maxAge, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING along the way; on cancel or failure it
 * leaves the status unchanged.
 */
private Playlist loadPlaylist(final String fileName,final long maxAge){
this.loader=new Playlist.PlaylistLoader();
if(this.loader!=null)
try{
// The time is taken before loading, so the time spent loading is not counted in the age.
final long now=System.currentTimeMillis();
this.loader.load(this,fileName);
if(this.loader.isCancelled()||this.loader.hasFailed())
return null;
final long age=now-this.loader.timestamp;
// Example: maxAge is 86,400,000 ms (one day) and the file was saved 25 hours ago, so age is
// 90,000,000, larger than maxAge, giving STALE; a timestamp in the future gives a negative age and
// is also stale.
if(maxAge>0&&(age<0||age>maxAge)){
this.setStatus(PlaylistStatus.STALE);
return null;
}
final Playlist playlist=this.loader.getPlaylist(this);
this.setStatus(PlaylistStatus.FRESH);
AudioService.onPlaylistLoaded(playlist);
return playlist;
}catch(final FileNotFoundException notFound){
this.setStatus(PlaylistStatus.NOT_FOUND);
}catch(final IOException ioError){
ioError.printStackTrace();
this.setStatus(PlaylistStatus.ERROR_LOADING);
}
return null;
}

/**
 * Always carries the current status name; the file name and playlist id are added only when
 * non-null.
 */
private void broadcastError(final String fileName,final String playlistId){
final Intent errorIntent=new Intent();
errorIntent.setAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.Audioplayer_1600416677_709fd0ed23.PlaylistManager.broadcast.ERROR");
errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
errorIntent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.STATUS",this.status.name());
if(fileName!=null){
errorIntent.putExtra(FILENAME_EXTRA,fileName);
}
if(playlistId!=null){
errorIntent.putExtra("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.PlaylistManager.extra.PLAYLIST_ID",playlistId);
}
this.broadcastManager.sendBroadcast(errorIntent);
}

@Override 
public int onStartCommand(final Intent intent,final int flags,final int startId){
if(intent!=null&&"com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.Audioplayer_1600416677_709fd0ed23.PlaylistManager.action.CANCEL".equals(intent.getAction())){
this.cancelled=true;
if(this.loader!=null){
this.loader.state=Playlist.PlaylistLoader.State.CANCELLED;
}
if(this.expander!=null){
this.expander.cancel();
}
this.stopSelf();
}
return super.onStartCommand(intent,flags,startId);
}

@Override 
public void onDestroy(){
// A loader that is saving is not cancelled on destroy, so a save in progress is left to finish.
if(this.status!=PlaylistStatus.SAVING&&this.loader!=null&&(this.loader.isRunning()||this.loader.isPending())){
this.loader.state=Playlist.PlaylistLoader.State.CANCELLED;
}
if(this.expander!=null&&(this.expander.isRunning()||this.expander.isPending())){
this.expander.cancel();
}
super.onDestroy();
}

/**
 * Rejects a null playlist or a null or empty file name with ERROR_SAVING before creating a loader.
 */
private void savePlaylist(final Playlist playlist,final String fileName){
if(playlist==null||fileName==null||"".equals(fileName)){
this.setStatus(PlaylistStatus.ERROR_SAVING);
this.broadcastError(fileName,null);
return;
}
this.setStatus(PlaylistStatus.SAVING);
this.loader=new Playlist.PlaylistLoader(playlist);
if(this.loader==null){
return;
}
try{
// Any IOException here leads to the ERROR_SAVING status and an error broadcast below.
this.loader.save(this,fileName);
this.setStatus(PlaylistStatus.SAVED);
this.broadcastPlaylistSaved(fileName);
return;
}catch(final IOException ioError){
ioError.printStackTrace();
}
this.setStatus(PlaylistStatus.ERROR_SAVING);
this.broadcastError(fileName,null);
}

private void broadcastPlaylistSaved(final String fileName){
final Intent savedIntent=new Intent();
savedIntent.setAction("com.telnoria.sholawat_allahul_kafi_viral_tiktok_pelancar_rejeki_offline.Audioplayer_1600416677_709fd0ed23.PlaylistManager.broadcast.PLAYLIST_SAVED");
savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
savedIntent.putExtra(FILENAME_EXTRA,fileName);
this.broadcastManager.sendBroadcast(savedIntent);
}

/**
 * Lets callers provide a playlist for expand or save without loading one from a file.
 */
static void setCurrentPlaylist(final Playlist playlist){
Audioplayer_1600416677_709fd0ed23_PlaylistManager.currentPlaylist=playlist;
}
}
