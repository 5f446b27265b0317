/*
 * Checks a licence by loading a class from an encoded class file. The nested licence class builds
 * a class loader over the licence info, then instantiates a class named by a fixed package prefix
 * plus the product name through ReflectGetter. Classes under that prefix are read as resources and
 * decrypted with RC5, using a key derived from the resource size. If that key fails, a hex unlock
 * key is tried. The first four bytes are restored before defineClass. Failures on this path end in
 * one shared invalid-licence exception, while a JDOException from validation is rethrown as is.
 */
package com.pridevia.jcredo.util;

import com.pridevia.crypt.RC5InputStream;
import com.pridevia.io.ByteBufStream;
import com.pridevia.jcredo.excp.FatalGeneralException;
import com.pridevia.loc.LocalizationManager;
import com.pridevia.util.HexUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;

import javax.jdo.JDOException;

/**
 * Internal Classloader capable of decoding a proprietary encoded class
 */
public class InclLocMan
{
    private InclLocMan(int i)
    {
        new LocalizationManager();
    }

    public static class JCredoLicence
    {
        /**
         * One shared instance is thrown for every failure, so callers cannot tell which step
         * failed from the exception alone.
         */
        private final static FatalGeneralException invalidLicenceException =
                new FatalGeneralException("Invalid Licence");
        /**
         * Computed once at class initialization. Only class names starting with it go through the
         * encoded path in findEncodedClass.
         */
        private final static String packagePrefix = packagePrefixValue();

        private String unlockKey;

        protected JCredoLicence()
        {
        }

        private final static String packagePrefixValue()
        {
            return new StringBuffer().append("com.pridevia.efreet").append('.').toString();
        }

        private final static Collection singletonCollection(final String data)
        throws Exception
        {
            return Collections.singleton(data);
        }

        /**
         * @return productname
         */
        protected String getProductName()
        {
            // Subclasses return the name that is appended to the package prefix to form the class
            // validate loads. With this base value, the name is the prefix alone.
            return "";
        }

        private String licenceInfo;
        private boolean valid;

        protected void setLicenceInfo(final String licenceInfo)
        {
            this.licenceInfo = licenceInfo;
        }

        /**
         * @return true iff licence is found and successfully tested
         */
        protected boolean validate()
        {
            // setLicenceInfo must be called first, because licenceInfo is the single entry the new
            // loader is built from.
            try {
                final EncodedClassLoader loader =
                        new EncodedClassLoader(licenceInfo);
                final Object instance =
                        ReflectGetter.newInstanceGet(
                                packagePrefix + getProductName(),
                                "gi",
                                loader
                        );
                return valid =
                        instance.hashCode() + instance.hashCode() + instance.hashCode() >
                                System.identityHashCode(instance);
            }
            catch (Exception e) {
                // A JDOException from any step keeps its own type. Every other exception becomes
                // the shared invalid-licence exception.
                if (e instanceof JDOException)
                    throw (JDOException) e;
                throw invalidLicenceException;
            }
        }

        /**
         * Read by findEncodedClass only after the size-derived key has failed to define a class.
         */
        public void setUnlock(
                final String unlockKey
        )
        {
            this.unlockKey = unlockKey;
        }

        private class EncodedClassLoader
                extends IntegrationHelper.VolatileClassLoader
        {
            /**
             * Reference to the enclosing licence, read for its unlock key during a retry.
             */
            private final JCredoLicence owner;

            EncodedClassLoader(final String licenceInfo)
            throws Exception
            {
                super(singletonCollection(licenceInfo));
                owner = JCredoLicence.this;
            }

            protected final Class loadClass(
                    final String name,
                    final boolean resolve
            )
                    throws ClassNotFoundException
            {
                return super.loadClass(name, resolve);
            }

            private final Class defineEncodedClass(
                    final String className,
                    final ByteBufStream data,
                    final byte[] key
            )
                    throws IOException
            {
                // The whole encoded resource is decrypted into one buffer before anything is
                // defined.
                final ByteBufStream bbs =
                        ByteBufStream.copyFrom(
                                new RC5InputStream(
                                        data.toByteArrayInputStream(),
                                        key
                                )
                        );
                // Defines the class from the start of the decrypted buffer up to the length stored
                // in its first four bytes.
                return defineClass(className, bbs.getBuf(), 0, restoreHeaderAndReadSize(bbs));
            }

            private final int restoreHeaderAndReadSize(final ByteBufStream bbs)
                    throws IOException
            {
                final byte[] buf = bbs.getBuf();
                // DataInputStream reads the first four bytes as a big-endian int, before they are
                // overwritten below.
                final int size =
                        new DataInputStream(bbs.toByteArrayInputStream()).readInt();
                buf[0] = -54;
                buf[1] = -2;
                buf[2] = -70;
                buf[3] = -66;
                // An out-of-range length raises LinkageError. A format error from defineClass is
                // also a LinkageError, so findEncodedClass handles both in the same way as a wrong
                // key.
                if (size < 0 || size > bbs.size())
                    throw new LinkageError("invalid size");
                return size;
            }

            protected final Class findClass(String name)
                    throws ClassNotFoundException
            {
                // Encoded lookup goes first. A null result means the name is outside the prefix,
                // so normal lookup follows.
                final Class clazz = findEncodedClass(name);
                return (clazz == null) ? super.findClass(name) : clazz;
            }

            private final byte[] sizeToKey(final int size)
                    throws IOException
            {
                // Rounds the size up to a multiple of 8 and uses its lowercase hex text, encoded
                // as ISO-8859-1, as the key. For example, size 1001 gives (8 - 1) % 8 = 7, so 1008
                // and "3f0"; size 1000 adds 0 and gives "3e8".
                return Integer.toHexString(size + (8 - (size % 8)) % 8).getBytes("8859_1");
            }

            private final Class findEncodedClass(String className)
            {
                if (className.startsWith(packagePrefix)) {
                    final URL url =
                            getResource(className.replace('.', '/') + ".class");
                    // A missing resource under the prefix counts as an invalid licence instead of
                    // falling back to normal lookup.
                    if (url == null)
                        throw invalidLicenceException;
                    try {
                        final InputStream is = url.openStream();
                        final ByteBufStream bbs = ByteBufStream.copyFrom(is);
                        is.close();

                        final byte[] key = sizeToKey(bbs.size());
                        try {
                            return defineEncodedClass(className, bbs, key);
                        }
                        catch (LinkageError e) {
                            // The size-derived key failed. Without an unlock key there is no
                            // second attempt.
                            if (owner.unlockKey == null) {
                                throw invalidLicenceException;
                            }
                            // The unlock key is hex text converted to bytes. If it also fails,
                            // control falls through to the exception below.
                            byte[] key1 = HexUtils.fromHex(owner.unlockKey);
                            try {
                                return defineEncodedClass(className, bbs, key1);
                            }
                            catch (LinkageError e1) {
                            }
                        }
                        catch (Throwable ignored) {
                        }
                        // Reached when both keys fail or when any other Throwable occurs while
                        // defining the class.
                        throw invalidLicenceException;
                    }
                    catch (IOException e) {
                        throw invalidLicenceException;
                    }
                }
                // A null result tells findClass to defer to the superclass lookup.
                return null;
            }
        }
    }

}
