/*
 * Static helpers for file-system paths, StAX start elements, Java object serialization and a
 * reversible file-name encoding. Each serialization helper takes ownership of the stream it opens
 * or receives and closes it, including when the object stream cannot be built. Directory listings
 * are filtered into plain files or directories, and the caller must close the listings. Cleanup
 * helpers such as close, createDirectory and delete swallow their failures.
 */
package com.ah.common.util.stream;

import com.ah.common.util.StringX;
import com.ah.common.util.reflect.Reflection;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.namespace.QName;
import javax.xml.stream.events.StartElement;

public class Stream
{
    /**
     * Follows links, so a link to a directory counts as a directory here.
     */
    private static DirectoryStream.Filter<Path> DIRECTORY_ONLY = new DirectoryStream.Filter<Path>()
    {
        @Override
        public boolean accept( final Path path )
        {
            return Files.isDirectory( path );
        }
    };
    private static DirectoryStream.Filter<Path> NO_DIRECTORY = new DirectoryStream.Filter<Path>()
    {
        @Override
        public boolean accept( final Path path )
        {
            return !Files.isDirectory( path );
        }
    };
    
    // Characters written in file names as '$' followed by their index digit
    private static final char[] FILE_NAME =
    {
        '$', '\\', '/', ':', '*', '?', '"', '<', '>', '|'
    };
    
    /**
     * Any failure is ignored, including a null argument, whose NullPointerException is caught as
     * well.
     */
    public static void close( final AutoCloseable input )
    {
        try
        {
            input.close();
        }
        catch ( final Exception eIO )
        {
        }
    }
    
    /**
     * StAX returns null for a missing attribute, so a missing attribute throws
     * NullPointerException here.
     */
    public static String attribute( final StartElement element, final QName name )
    {
        return element.getAttributeByName( name ).getValue();
    }
    
    public static String getLocalName( final StartElement element )
    {
        return element.getName().getLocalPart();
    }
    
    public static Path createDirectories( final String path ) throws IOException
    {
        return Files.createDirectories( Paths.get( path ) );
    }
    
    /**
     * An existing entry of any kind, not just a directory, is silently accepted.
     */
    public static void createDirectory( final Path path ) throws IOException
    {
        try
        {
            Files.createDirectory( path );
        }
        catch ( final FileAlreadyExistsException eFileAlreadyExists )
        {
        }
    }
    
    public static long getLastModifiedTime( final Path path ) throws IOException
    {
        return Files.getLastModifiedTime( path ).toMillis();
    }
    
    /**
     * Reads exactly one object from the stream and closes it either way.
     */
    public static Object input( final InputStream stream ) throws IOException, ClassNotFoundException
    {
        final ObjectInputStream input;
        try
        {
            input = new ObjectInputStream( stream );
        }
        catch ( final Throwable eIO )
        {
            // The ObjectInputStream constructor reads the stream header, so it can fail. Without
            // this close, the caller's stream would be left open.
            close( stream );
            throw eIO;
        }
        try
        {
            return input.readObject();
        }
        finally
        {
            close( input );
        }
    }
    
    public static Object input( final Path file ) throws IOException, ClassNotFoundException
    {
        // The stream opened here is owned and closed by input.
        return input( Files.newInputStream( file ) );
    }
    
    /**
     * The file is created or truncated. Closing the object stream also closes the file stream,
     * even when writeObject fails.
     */
    public static void serialize( final Object serializable, final Path file ) throws IOException
    {
        final OutputStream os = Files.newOutputStream( file );
        final ObjectOutput output;
        try
        {
            output = new ObjectOutputStream( os );
        }
        catch ( final Throwable eIO )
        {
            close( os );
            throw eIO;
        }
        try
        {
            output.writeObject( serializable );
        }
        finally
        {
            output.close();
        }
    }
    
    /**
     * Errors such as a non-empty directory or missing permission are ignored.
     */
    public static void delete( final Path path )
    {
        try
        {
            Files.deleteIfExists( path );
        }
        catch ( final Throwable t )
        {
        }
    }
    
    /**
     * The caller must close the returned stream.
     */
    public static DirectoryStream<Path> files( final Path path ) throws IOException
    {
        return Files.newDirectoryStream( path, NO_DIRECTORY );
    }
    
    public static DirectoryStream<Path> directories( final Path path ) throws IOException
    {
        return Files.newDirectoryStream( path, DIRECTORY_ONLY );
    }
    
    public static String getFileName( final Path path )
    {
        // Throws NullPointerException for a path with no name elements, such as a root.
        return path.getFileName().toString();
    }
    
    public static String encodeFileName( final String name )
    {
        return new StringX().iterate( name );
    }
    
    /**
     * Reverses encodeFileName on the path's last name element.
     */
    public static String decodeFileName( final Path path )
    {
        return new StringX()
        {
            private boolean encoded;
            
            @Override
            protected char iterate( final char c )
            {
                // The character right after a '$' is kept, because it is the index digit of the
                // escaped character.
                if ( encoded )
                    return c;
                if ( '$' == c )
                    encoded = true;
                return 0;
            }
            
            @Override
            protected int buffer( int length, final int index )
            {
                return --length;
            }
            
            @Override
            protected void append( final char c, final String characters, int index )
            {
                // The digit selects the original character. For example, "$3" yields FILE_NAME[3],
                // which is ':'. The reset makes the next '$' start a new escape.
                append( characters, --index, FILE_NAME[ c - '0' ] );
                encoded = false;
            }
        }.iterate( getFileName( path ) );
    }
    
    public final static Path PATH = Reflection.pseudo( Path.class );
}
