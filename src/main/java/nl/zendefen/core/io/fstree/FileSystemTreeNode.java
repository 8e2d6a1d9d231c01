/*
 * Presents a file system folder as a read-only tree node whose value is a File and whose children
 * are the entries listed in that folder. Child names are fetched once per getChildrenAbstract
 * call. Child nodes are created only during iteration, each wrapping the parent File joined with
 * one name, so the tree is walked lazily and nothing is cached.
 */
package nl.zendefen.core.io.fstree;

import java.io.File;
import java.util.Iterator;
import java.util.Objects;

import nl.zendefen.core.collections.IReadOnlyCollection;
import nl.zendefen.core.collections.iterators.ArrayIterator;
import nl.zendefen.core.collections.iterators.decorators.ConversionIterator;
import nl.zendefen.core.collections.trees.interfaces.nodes.base.IReadOnlyAbstractTreeNode;

public class FileSystemTreeNode implements IReadOnlyAbstractTreeNode<File> {

    private static final String[] emptyNames = new String[0];
    private final File file;

    public FileSystemTreeNode(File file) {
        this.file = Objects.requireNonNull(file);
    }

    public FileSystemTreeNode(String path) {
        this(new File(path));
    }

    @Override
    public File getValue() {
        return file;
    }

    private String[] getChildNames() {
        String[] childNames = file.list();
        // File.list returns null for a non-directory or on an I/O error, so such nodes report zero
        // children instead of failing.
        if (childNames == null) childNames = emptyNames;
        return childNames;
    }

    @Override
    public IReadOnlyCollection<IReadOnlyAbstractTreeNode<File>> getChildrenAbstract() {
        final String[] childNames = getChildNames();

        return new IReadOnlyCollection<IReadOnlyAbstractTreeNode<File>>() {
            @Override
            public int getSize() {
                return childNames.length;
            }

            @Override
            public Iterator<IReadOnlyAbstractTreeNode<File>> iterator() {
                return new ConversionIterator<>(new ArrayIterator<>(childNames), s -> new FileSystemTreeNode(new File(file, s)));
            }
        };
    }
}
