/**
 * Receives a SubMenu's enter and cancel presses with the chosen absolute index and label.
 */
public interface SubMenuControl {

    public void subMenuAction(SubMenu menu,int index,
        String key);

    public void subMenuCancel(SubMenu menu,int index,
        String key);

}
