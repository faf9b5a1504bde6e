import javax.microedition.lcdui.List;

public final class OptionList extends List
{
  public FormControl items;

  public OptionList( String label, int listType, FormControl control )
  {
    super( label, listType );

    if( control != null && control.optionLabels != null )
    {
      int count = control.optionLabels.length;

      for( int i = 0; i < count; i++ )
      {
        String item;

        // Null labels are skipped, so after the first one list indices lag behind control indices.
        if( ( item = control.optionLabels[i] ) != null )
        {
          int idx = append( item, null );

          // listType 2 is List.MULTIPLE, where every state is set; other lists only get their
          // selected rows set.
          if( listType == 2 || control.optionSelected[i] )
            setSelectedIndex( idx, control.optionSelected[i] );
        }
      }
    }

    items = control;
  }
}
