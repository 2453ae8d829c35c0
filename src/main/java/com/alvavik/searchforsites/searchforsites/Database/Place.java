/*
 * Plain holder for a named place: a numeric id, a PCID, a name, a country, and latitude and
 * longitude kept as strings, with no parsing or checks in any setter.
 */
package com.alvavik.searchforsites.searchforsites.Database;

public class Place {
    private int _id = 0;
    private String _pcid;
    public void setID(int newID ){	_id = newID;	}
    public int getID(){	return _id;	}
    public void setPCID(String pcid ){	_pcid = pcid;	}
    public String getPCID(){	return _pcid;	}

    private String _name;
    public void setName(String newName ){	_name = newName;	}
    public String getName(){	return _name;	}

    /**
     * Coordinates are stored exactly as given; any parsing is left to whoever reads them.
     */
    private String _lat;
    public void setLatitude(String lat ){	_lat = lat;	}
    public String getLatitude(){	return _lat;	}

    private String _lng;
    public void setLongitude(String lng ){	_lng = lng;	}
    public String getLongitude(){	return _lng;	}

    private String _country;
    public String getCountry(){	return _country;	}
    public void setCountry(String country){	_country = country;	}
}
