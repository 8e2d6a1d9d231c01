package nl.zendefen.smartpano;

/**
 * An interface for resolving frame timings.
 */
public interface IFrameTimeResolver {
    /**
     * Resolve the timings for a given framenumber. The implementation
     * possibly keeps track of the passed frames via previous framenumbers, to
     * convert factors and to perform additional checks, such as the framenumber
     * being valid.
     * @param framenumber The number of the frame to resolve the timings of.
     * @return A FrameMetadata object containing the available metadata on the frame,
     * or null in case an error occurred or no timings are tracked.
     */
    FrameMetadata resolve(long framenumber);
}
