/*
 * Browses a device file system and lets the user pick a path, which is written back into a text
 * field. showPathPicker is the entry point: it stores the target field, then open resolves
 * selectedPath against currentPath. A directory is listed through loadFileList; a file fills the
 * field and returns to returnScreen. commandAction serves every screen here (list, name box,
 * dialogs, info form): inputMode decides what the shared name box confirms, while clipboardMode
 * and clipboardPath carry a move or copy until paste.
 */
import com.siemens.mp.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class FileManager implements CommandListener 
{
  private Navigator navigator;
  private Displayable returnScreen; 
  private TextBox   inputBox; 
  private TextField inputField; 
  private TextBox   nameBox; 
  private Form      dialogForm; 
  private Form      infoForm; 
  
  private Command   backCommand       = new Command( "Kembali"      , Command.BACK,   1 );
  private Command   saveCommand       = new Command( "Simpan"       , Command.SCREEN, 2 );
  private Command   moveCommand       = new Command( "Pindah"       , Command.SCREEN, 3 );
  private Command   copyCommand       = new Command( "Copy"         , Command.SCREEN, 4 );
  private Command   pasteCommand      = new Command( "Paste"        , Command.SCREEN, 5 );
  private Command   deleteCommand     = new Command( "Hapus"        , Command.SCREEN, 6 );
  private Command   newFolderCommand  = new Command( "Folder baru"  , Command.SCREEN, 7 );
  private Command   renameCommand     = new Command( "Ubah nama"    , Command.SCREEN, 8 );
  private Command   diskInfoCommand   = new Command( "Disk info"    , Command.SCREEN, 9 );
  private Command   moveDriveCommand  = new Command( "Pindah drive" , Command.SCREEN, 10 );
  private Command   cancelCommand     = new Command( "Batal"        , Command.SCREEN, 11 );

  private Command   yesCommand        = new Command( "Ya"           , Command.SCREEN, 1 );
  private Command   noCommand         = new Command( "Tidak"        , Command.SCREEN, 2 );
  private Command   okCommand         = new Command( "OK"           , Command.SCREEN, 1 );

  private Command   okNameCommand     = new Command( "OK"           , Command.SCREEN, 1 );
  private Command   cancelNameCommand = new Command( "Batal"        , Command.SCREEN, 2 );

 
  private List      fileList;
  private String [] names;
  private Image  [] icons;
  
  public  String rootPath; 
  /**
   * The directory being listed; it ends with '/' when set by open or goUp, so entry names are
   * appended directly to form full paths.
   */
  private String currentPath; 
  /**
   * A name relative to currentPath until open prefixes it; open clears it again when it finishes.
   */
  public  String selectedPath;
  private String clipboardPath = "";
  private String renameSource  = "";
  
  private boolean allowSave     = false;
  /**
   * 0 means nothing to paste, 1 a pending move, 2 a pending copy.
   */
  private int     clipboardMode = 0;
  /**
   * Chooses what okNameCommand does: 3 renames, 4 makes a folder, 5 changes the drive root.
   */
  private int     inputMode     = 4;
  
   
  public FileManager( Navigator navigator, Displayable returnScreen )
  {
    this.navigator    = navigator;
    this.returnScreen = returnScreen;

    rootPath    = "0:/";
    currentPath = rootPath;

    nameBox = new TextBox( "", "", 255, TextField.ANY );
    nameBox.addCommand( okNameCommand );
    nameBox.addCommand( cancelNameCommand );
    nameBox.setCommandListener( this );
    infoForm = new Form( "Informasi" );
    infoForm.addCommand( okCommand );
    infoForm.setCommandListener( this );

    selectedPath = "";
  }
  
  /**
   * At the root (compared case-insensitively) the browser closes. Otherwise the trailing slash is
   * dropped and the path is cut after the previous '/', e.g. "0:/a/b/" becomes "0:/a/b" and then
   * "0:/a/", and that directory is reopened.
   */
  private void goUp()
  {
    if( currentPath.toUpperCase().equals( rootPath.toUpperCase() ) )
    {
      navigator.show( returnScreen );
    }
    else
    {
      currentPath = currentPath.substring( 0, currentPath.length()-1 );
      currentPath = currentPath.substring( 0, currentPath.lastIndexOf('/') + 1 );
      
      open(); 
    }
  }

  /**
   * Reached from open with selectedPath already holding the full directory path, and builds a
   * fresh List each time. Each entry gets a folder or file icon by checking its path under
   * currentPath. Save is added only when the picker was opened with offerSave true.
   */
  private void loadFileList()
  {
    String path;
    
    try 
    {
      names = File.list( selectedPath );
      
      if( names != null )
      {
        if( names.length != 0 )
        {
          icons = new Image[ names.length ];
      
          for( int c = 0; c < names.length; c++ )
          {
            path = currentPath.concat( names[ c ] );
        
            try
            {
              if( File.isDirectory( path ) )
                icons[ c ] = navigator.folderIcon;
              else
                icons[ c ] = navigator.fileIcon;
            }
            catch( Exception ex )
            {
              System.out.println( ex );
            } 
          }
        }
        else
        {
          // An empty directory is treated like a failed listing, so the List is built without item
          // arrays.
          names = null;
        }
      }
    }
    catch( Exception ex )
    {
      System.out.println( ex );
      names = null;
    }
    
    if( names == null )
      fileList = new List( currentPath, List.IMPLICIT );
    else
      fileList = new List( currentPath, List.IMPLICIT, names, icons );
    
      
    fileList.addCommand( backCommand );

    if( allowSave == true )
      fileList.addCommand( saveCommand );
    
    fileList.addCommand( moveCommand );
    fileList.addCommand( copyCommand );
    fileList.addCommand( pasteCommand );
    fileList.addCommand( deleteCommand );
    fileList.addCommand( newFolderCommand );
    fileList.addCommand( renameCommand );
    fileList.addCommand( diskInfoCommand );
    fileList.addCommand( moveDriveCommand );
    fileList.addCommand( cancelCommand );
      
    fileList.setCommandListener( this );
      
    navigator.show( fileList );
  }

  /**
   * Children are deleted depth-first, and a directory is deleted only after its loop over them
   * finishes. A failure is caught at the level where it happens, so the parent still moves on to
   * the next sibling.
   */
  private void deleteRecursive( String path, String name ) 
  {
    String fp = path + name;
    
    try 
    {
      if( File.isDirectory( fp ) )
      {
        String[] list = File.list( fp );
      
        if( list != null )
        {
          if( list.length != 0 )
          {
            for( int i = 0; i < list.length; i++ )
            {
              deleteRecursive( fp +'/', list[ i ] );
            }
          }
        }
      }
      
      System.out.println( fp );
      File.delete( fp );
    } 
    catch( Exception ex ) 
    {
      System.out.println( ex );
    }
  }

  public final void showPathPicker( TextField field, boolean offerSave )
  {
    // Save is offered only when offerSave is true. Clearing inputBox sends the chosen path to
    // field.
    allowSave = offerSave;
    inputField = field;
    inputBox = null;
    
    open();
  }
  
  /**
   * When selectedPath is a directory (ends with '/'), the file name already in the target is kept
   * and placed under it: "0:/a/" with text "0:/x/data.txt" gives "0:/a/data.txt". Otherwise the
   * chosen path replaces the text.
   */
  private void fillInputField()
  {
    if( inputField == null )
    {
      if( selectedPath.endsWith( "/" ))
        inputBox.setString( selectedPath + getFileName( inputBox.getString() ) );
      else
        inputBox.setString( selectedPath );
    }  
    else
    {
      if( selectedPath.endsWith( "/" ))
        inputField.setString( selectedPath + getFileName( inputField.getString() ) );
      else
        inputField.setString( selectedPath );
    }
  }

  /**
   * Prefixing currentPath turns the relative name into a full path, so an empty name reopens
   * currentPath itself; paste, delete and rename rely on this to refresh. A directory becomes
   * currentPath, with '/' added if missing, and is listed; anything else goes back to the caller.
   * selectedPath is cleared at the end even after a caught exception.
   */
  private void open()
  {
    try 
    {
      selectedPath = currentPath.concat( selectedPath );
      
      if( File.isDirectory( selectedPath ) )
      {
        if( selectedPath.endsWith( "/" ) == false )
          currentPath = selectedPath + '/';
        
        loadFileList();
      }
      else
      {
        fillInputField();
        navigator.show( returnScreen );
      }
    }
    catch( Exception ex )
    {
      System.out.println( ex );
    }
    
    selectedPath = "";
  }

  private static String getFileName( String path )
  {
    return path.substring( path.lastIndexOf( '/' ) + 1 );
  }

  /**
   * buttons 1 gives Yes and No; any other value gives a single OK.
   */
  private void showDialog( String caption, String msg, int buttons )
  {
    dialogForm = new Form( caption );
    dialogForm.append( msg );
    
    if( buttons == 1 ) 
    {
      dialogForm.addCommand( yesCommand );
      dialogForm.addCommand( noCommand );
    }
    else 
    { 
      dialogForm.addCommand( okCommand );
    }
    
    dialogForm.setCommandListener( this );
    navigator.show( dialogForm );
  }
  
  public  final void commandAction( Command cmd, Displayable disp )
  {
    // The selection is read before dispatch, so list actions act on the row highlighted when the
    // command arrived; -1 means no row.
    int idx = fileList.getSelectedIndex();
    
    if( cmd == backCommand )
    {
      goUp();
    }
    else if( cmd == saveCommand )
    {
      // The current directory ends with '/', so fillInputField keeps the file name already in the
      // field.
      selectedPath = currentPath;
      fillInputField();
      selectedPath = "";
      navigator.show( returnScreen );
    }
    else if( cmd == pasteCommand )
    {
      if( clipboardMode != 0 )
      {
        fileList.setTitle( "Harap tunggu ..." );

        try 
        {
          switch( clipboardMode ) 
          {
            // A move clears the clipboard after renaming; a copy keeps it, so the same file can be
            // pasted again elsewhere.
            case 1: 
              File.rename( clipboardPath, currentPath + getFileName( clipboardPath ) );
              clipboardMode = 0;
            break;
            
            case 2:
              File.copy( clipboardPath, currentPath + getFileName( clipboardPath ) );
            break;
          }
        }
        catch( Exception ex )
        {
          System.out.println( ex );
        }

        open();
      }
      else
      {
        // Reached when nothing was marked by move or copy.
        showDialog( "Error", "File tidak terseleksi atau Folder tidak dapat dipindahkan", 0);
      }    
    }
    else if( cmd == yesCommand )    
    {
      // Yes only comes from the delete dialog, so idx still points at the row confirmed for
      // deletion.
      fileList.setTitle( "Harap tunggu ..." );

      try
      {
        deleteRecursive( currentPath, names[ idx ] );
      }
      catch( Exception ex )
      {
        System.out.println( ex );
      }

      open();
    }
    else if( cmd == noCommand || cmd == okCommand || cmd == cancelNameCommand )
    {
      // Each of these closes a secondary screen without acting and returns to the current listing.
      navigator.show( fileList );
    }
    else if( cmd == newFolderCommand )
    {
      inputMode = 4;
      nameBox.setTitle( "Judul" );
      nameBox.setString( "" );
      navigator.show( nameBox );
    }
    else if( cmd == okNameCommand )
    {
      try
      {
        File fp;
        
        // An empty name changes nothing, but the listing is still refreshed by the open below.
        if( ! nameBox.getString().equals( "" ) )
        {
          switch( inputMode )
          {
            case 3: // Ubah nama
              File.rename( currentPath + renameSource, currentPath + nameBox.getString() );
            break;  
            
            case 4: // Folder baru
              fp = new File();
              fp.open( currentPath + nameBox.getString() + '/' );
            break;
            
            case 5:
              // The entered text becomes both root and current directory; open then lists it, and
              // goUp closes the browser at this new root.
              rootPath    = nameBox.getString();
              currentPath = rootPath;
            break;
          }
        } 
      }
      catch( Exception ex )
      {
        System.out.println( ex );
      }

      open();
    }
    else if( cmd == cancelCommand )
    {
      navigator.show( returnScreen );
    }
    else if( cmd == moveDriveCommand )
    {
      inputMode = 5;
      nameBox.setTitle( "Disk" );
      nameBox.setString( rootPath );
      navigator.show( nameBox );
    }
    else if( cmd == diskInfoCommand )
    {
      try 
      {
        // Removes the previous reading so the form shows one line; on the first visit the form is
        // empty and the exception is caught.
        infoForm.delete( 0 );
      }
      catch( Exception ex )
      {
        System.out.println( ex );
      }
      
      try
      {
        // Free space is shown in whole kilobytes by integer division, e.g. 5000 bytes gives 4Kb.
        infoForm.append( "Memory/disk kosong: " + File.spaceAvailable() / 1024 + "Kb" );
      }
      catch( Exception ex )
      {
        System.out.println( ex );
      }
       
      navigator.show( infoForm );
    }
    else if( idx != -1 )
    {
 
      if( cmd == List.SELECT_COMMAND )
      {
        selectedPath = names[ idx ];
        open();
      }
      else if( cmd == renameCommand )
      {
        inputMode = 3;
        nameBox.setTitle( "Judul" );
        renameSource = names[ idx ];
        nameBox.setString( renameSource );
        navigator.show( nameBox );
      }
      else if( cmd == deleteCommand )
      {
        showDialog( "Hapus", "Hapus file "+ names[ idx ] +"?", 1 );
      }
      else if( ! navigator.folderIcon.equals( icons[ idx ] ) )
      {
        if( cmd == moveCommand )
        {
          clipboardPath = currentPath + names[ idx ];
          clipboardMode = 1;
        }
        else if( cmd == copyCommand )
        {
          clipboardPath = currentPath + names[ idx ];
          clipboardMode = 2;
        }
      }
    }
  }
}
