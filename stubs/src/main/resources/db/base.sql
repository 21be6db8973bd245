-- Stands in for the platform's base database: the table that maps a file id to its stored path.
CREATE TABLE IF NOT EXISTS t_bas_filepathmapping (ffileid VARCHAR(255) PRIMARY KEY, fpath VARCHAR(1000));
