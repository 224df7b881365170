package app.referrer.params;

/**
 * Base class for processors that turn a string map into another map
 */
abstract public class AbstractMapProcessor implements MapProcessor
{

}
