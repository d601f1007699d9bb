package unnamed;

public class LayerEntry
{
}
