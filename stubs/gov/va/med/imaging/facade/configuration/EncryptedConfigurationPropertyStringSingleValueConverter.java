/*
 * Stand-in for the larger program's converter of encrypted configuration property strings.
 * QRCache.config holds no encrypted string, so this converter claims no type and every field
 * is written and read as plain XML by XStream's own converters. It decrypts nothing.
 */
package gov.va.med.imaging.facade.configuration;

import com.thoughtworks.xstream.converters.SingleValueConverter;

public class EncryptedConfigurationPropertyStringSingleValueConverter implements SingleValueConverter
{
    @SuppressWarnings("rawtypes")
    public boolean canConvert(Class type)
    {
        return false;
    }

    public String toString(Object obj)
    {
        return obj == null ? null : obj.toString();
    }

    public Object fromString(String str)
    {
        return str;
    }
}
