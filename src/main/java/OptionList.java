import javax.microedition.lcdui.List;

public final class OptionList extends List
{
  public FormControl control;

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

          // A MULTIPLE list gets every state set; other lists only get their selected rows set.
          if( listType == List.MULTIPLE || control.optionSelected[i] )
            setSelectedIndex( idx, control.optionSelected[i] );
        }
      }
    }

    this.control = control;
  }
}
